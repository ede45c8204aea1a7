// Test OPC UA server for the Calnovex OPC UA Java SDK: a stand-in, not part of the SDK.
// A real node-opcua server with only the address space the SDK's jobs use (Demo object, Counter,
// Temperature, Multiply, the Many folder, a FileType object, an alarm condition, server events and
// in-memory history), plus the services node-opcua itself leaves unsupported: Cancel,
// HistoryUpdate, history at time and event history.
// Settings: OPCUA_PORT (or the first argument, default 4840), OPCUA_USER / OPCUA_PASSWORD
// (default user / password), OPCUA_PKI (certificate folder, default in the temp folder).
"use strict";
const fs = require("fs");
const os = require("os");
const path = require("path");
const crypto = require("crypto");
const {
    OPCUAServer, OPCUACertificateManager, MessageSecurityMode, SecurityPolicy, DataType, Variant,
    StatusCode, StatusCodes, DataValue, HistoryReadResult, HistoryData, HistoryModifiedData, ModificationInfo,
    HistoryUpdateType, HistoryUpdateResult, HistoryUpdateResponse, ReadRawModifiedDetails,
    ReadAtTimeDetails, ReadProcessedDetails, ReadEventDetails, CancelResponse, ServiceFault, AccessLevelFlag
} = require("node-opcua");
const { HistoryEvent, HistoryEventFieldList, UpdateDataDetails, DeleteRawModifiedDetails } = require("node-opcua-types");
const { installFileType } = require("node-opcua-file-transfer");
const { installAggregateConfigurationOptions, readProcessedDetails, addAggregateSupport } = require("node-opcua-aggregates");
const { extractEventFields } = require("node-opcua-server/dist/filter/extract_event_fields");

const port = parseInt(process.env.OPCUA_PORT || process.argv[2] || "4840", 10);
const USER = process.env.OPCUA_USER || "user";
const PASSWORD = process.env.OPCUA_PASSWORD || "password";
const pkiRoot = process.env.OPCUA_PKI || path.join(os.tmpdir(), "calnovex-opcua-test-server-pki");

// ---- In-memory history of one variable -------------------------------------------------------
class History {
    constructor() { this.values = []; this.modified = []; }
    static t(dv) { return dv.sourceTimestamp.getTime(); }
    indexOf(time) { return this.values.findIndex((dv) => History.t(dv) === time); }
    push(dv) { this.values.push(dv); }
    inRange(list, start, end) {
        const lo = Math.min(start, end), hi = Math.max(start, end);
        const out = list.filter((dv) => History.t(dv) >= lo && History.t(dv) <= hi);
        return end < start ? out.reverse() : out;
    }
    readRaw(d) {
        const start = d.startTime ? d.startTime.getTime() : 0;
        const end = d.endTime ? d.endTime.getTime() : Date.now();
        if (d.isReadModified) {
            const mods = this.inRange(this.modified, start, end).slice(0, d.numValuesPerNode || undefined);
            return new HistoryModifiedData({ dataValues: mods, modificationInfos: mods.map((dv) => dv.$info) });
        }
        let out = this.inRange(this.values, start, end);
        if (d.returnBounds) {
            const lo = Math.min(start, end), hi = Math.max(start, end);
            const before = this.values.filter((dv) => History.t(dv) < lo).pop();
            const after = this.values.find((dv) => History.t(dv) > hi);
            const first = end < start ? after : before, last = end < start ? before : after;
            out = [first, ...out, last].filter(Boolean);
        }
        return new HistoryData({ dataValues: out.slice(0, d.numValuesPerNode || undefined) });
    }
    // One value per requested time: the sample at that time, or one interpolated between the
    // samples around it (stepped from the earlier one with simple bounds); BadNoData outside them.
    readAtTime(d) {
        const out = (d.reqTimes || []).map((time) => {
            const t = time.getTime();
            const before = this.values.filter((dv) => History.t(dv) <= t).pop();
            const after = this.values.find((dv) => History.t(dv) >= t);
            if (!before || !after) return new DataValue({ sourceTimestamp: time, statusCode: StatusCodes.BadNoData });
            if (History.t(before) === t) return before;
            const k = (t - History.t(before)) / (History.t(after) - History.t(before));
            const a = before.value.value, b = after.value.value;
            let value = a;
            if (!d.useSimpleBounds && typeof a === "number") value = a + (b - a) * k;
            if (!d.useSimpleBounds && a instanceof Date) value = new Date(a.getTime() + (b.getTime() - a.getTime()) * k);
            return new DataValue({
                value: { dataType: before.value.dataType, value }, sourceTimestamp: time,
                statusCode: StatusCode.makeStatusCode(StatusCodes.Good, "HistorianInterpolated")
            });
        });
        return new HistoryData({ dataValues: out });
    }
    // UpdateDataDetails: PerformUpdateType 1 insert, 2 replace, 3 update, 4 remove.
    update(d, userName) {
        return (d.updateValues || []).map((dv) => {
            const i = this.indexOf(History.t(dv));
            const type = d.performInsertReplace;
            let status;
            if (type === 1) status = i >= 0 ? StatusCodes.BadEntryExists : StatusCodes.GoodEntryInserted;
            else if (type === 2) status = i < 0 ? StatusCodes.BadNoEntryExists : StatusCodes.GoodEntryReplaced;
            else if (type === 3) status = i < 0 ? StatusCodes.GoodEntryInserted : StatusCodes.GoodEntryReplaced;
            else if (type === 4) status = i < 0 ? StatusCodes.BadNoEntryExists : StatusCodes.Good;
            else return StatusCodes.BadHistoryOperationInvalid;
            if (status.isBad()) return status;
            if (i >= 0) this.keepModified(this.values[i], type === 4 ? HistoryUpdateType.Delete : HistoryUpdateType.Replace, userName);
            if (type === 4) this.values.splice(i, 1);
            else if (i >= 0) this.values[i] = dv;
            else {
                this.keepModified(dv, HistoryUpdateType.Insert, userName);
                this.values.push(dv);
                this.values.sort((x, y) => History.t(x) - History.t(y));
            }
            return status;
        });
    }
    keepModified(dv, updateType, userName) {
        const entry = dv.clone();
        entry.$info = new ModificationInfo({ modificationTime: new Date(), updateType, userName });
        this.modified.push(entry);
        this.modified.sort((x, y) => History.t(x) - History.t(y));
    }
    deleteRange(d, userName) {
        const lo = Math.min(d.startTime.getTime(), d.endTime.getTime());
        const hi = Math.max(d.startTime.getTime(), d.endTime.getTime());
        const hit = (dv) => History.t(dv) >= lo && History.t(dv) < hi;
        if (d.isDeleteModified) {
            const n = this.modified.length;
            this.modified = this.modified.filter((dv) => !hit(dv));
            return n === this.modified.length ? StatusCodes.GoodNoData : StatusCodes.Good;
        }
        const gone = this.values.filter(hit);
        gone.forEach((dv) => this.keepModified(dv, HistoryUpdateType.Delete, userName));
        this.values = this.values.filter((dv) => !hit(dv));
        return gone.length ? StatusCodes.Good : StatusCodes.GoodNoData;
    }
}

const histories = new Map(); // nodeId text -> History
const eventLog = []; // { time, eventData } of every event the Server object saw

function installHistory(node) {
    const history = new History();
    histories.set(node.nodeId.toString(), history);
    // node-opcua's historian gives the node its HistoricalDataConfiguration, which the aggregates
    // read; the samples and reads are the History's. Its value_changed listener goes: on
    // CurrentTime, whose value is read on every touch, it would recurse without end.
    const listeners = node.listeners("value_changed");
    node.addressSpace.installHistoricalDataNode(node, { maxOnlineValue: 10 });
    for (const l of node.listeners("value_changed")) if (!listeners.includes(l)) node.removeListener("value_changed", l);
    installAggregateConfigurationOptions(node, {
        percentDataBad: 100, percentDataGood: 100, stepped: false,
        treatUncertainAsBad: false, useSlopedExtrapolation: false
    });
    node._historyRead = function (context, details, indexRange, dataEncoding, continuationData, callback) {
        if (details instanceof ReadProcessedDetails) {
            return readProcessedDetails(node, context, details, indexRange, dataEncoding, continuationData, callback);
        }
        let historyData;
        if (details instanceof ReadRawModifiedDetails) historyData = history.readRaw(details);
        else if (details instanceof ReadAtTimeDetails) historyData = history.readAtTime(details);
        else return callback(null, new HistoryReadResult({ statusCode: StatusCodes.BadHistoryOperationUnsupported }));
        callback(null, new HistoryReadResult({ statusCode: StatusCodes.Good, historyData }));
    };
    return history;
}

function sample(history, value) {
    const now = new Date();
    history.push(new DataValue({ value, statusCode: StatusCodes.Good, sourceTimestamp: now, serverTimestamp: now }));
}

// ---- Address space ------------------------------------------------------------------------------
function buildAddressSpace(server) {
    const addressSpace = server.engine.addressSpace;
    const namespace = addressSpace.getOwnNamespace();
    const objects = addressSpace.rootFolder.objects;
    const serverObj = objects.server;

    // EventIds carry no zero byte: the SDK passes a ByteString as a NUL-ended C string.
    addressSpace.generateEventId = () => new Variant({
        dataType: DataType.ByteString, value: Buffer.from(crypto.randomBytes(16).toString("hex"))
    });

    const demo = namespace.addObject({
        nodeId: "s=Demo", browseName: "Demo", organizedBy: objects, eventNotifier: 1,
        description: "Variables, a method and an alarm for the SDK's jobs"
    });
    const initial = { Int32: 42, Double: 3.14, String: "Hello", Boolean: true, DateTime: new Date() };
    for (const [name, value] of Object.entries(initial)) {
        namespace.addVariable({
            nodeId: "s=Demo." + name, browseName: name, componentOf: demo, dataType: name,
            accessLevel: "CurrentRead | CurrentWrite", userAccessLevel: "CurrentRead | CurrentWrite",
            value: new Variant({ dataType: DataType[name], value })
        });
    }
    const counter = namespace.addVariable({
        nodeId: "s=Demo.Counter", browseName: "Counter", componentOf: demo, dataType: "Int32",
        accessLevel: "CurrentRead", userAccessLevel: "CurrentRead",
        value: { dataType: DataType.Int32, value: 0 }
    });
    const temperature = namespace.addVariable({
        nodeId: "s=Demo.Temperature", browseName: "Temperature", componentOf: demo, dataType: "Double",
        historizing: true,
        accessLevel: AccessLevelFlag.CurrentRead | AccessLevelFlag.HistoryRead,
        userAccessLevel: AccessLevelFlag.CurrentRead | AccessLevelFlag.HistoryRead,
        value: { dataType: DataType.Double, value: 20 }
    });

    const multiply = namespace.addMethod(demo, {
        nodeId: "s=Demo.Multiply", browseName: "Multiply",
        inputArguments: [
            { name: "a", dataType: DataType.Int32, description: { text: "first factor" } },
            { name: "b", dataType: DataType.Int32, description: { text: "second factor" } }
        ],
        outputArguments: [{ name: "product", dataType: DataType.Int32, description: { text: "a * b" } }]
    });
    multiply.bindMethod((inputs, context, callback) => {
        callback(null, {
            statusCode: StatusCodes.Good,
            outputArguments: [{ dataType: DataType.Int32, value: Math.imul(inputs[0].value, inputs[1].value) }]
        });
    });

    const many = namespace.addFolder(objects, { nodeId: "s=Many", browseName: "Many" });
    for (let i = 0; i < 250; i++) {
        const name = "Item" + String(i).padStart(3, "0");
        namespace.addVariable({
            nodeId: "s=Many." + name, browseName: name, componentOf: many, dataType: "Int32",
            accessLevel: "CurrentRead", userAccessLevel: "CurrentRead",
            value: { dataType: DataType.Int32, value: i }
        });
    }

    // FileType object backed by a file in the temp folder.
    const filename = path.join(fs.mkdtempSync(path.join(os.tmpdir(), "calnovex-opcua-file-")), "demo.bin");
    fs.writeFileSync(filename, "Calnovex test file\n");
    const file = addressSpace.findObjectType("FileType").instantiate({
        nodeId: "s=DemoFile", browseName: "DemoFile", organizedBy: objects
    });
    installFileType(file, { filename });
    for (const flag of [file.writable, file.userWritable]) flag.setValueFromSource({ dataType: DataType.Boolean, value: true });

    // The shelving methods declared in AlarmConditionType's ShelvingState (Unshelve, OneShotShelve,
    // TimedShelve), called on a condition's ShelvingState, run that instance's own method.
    for (const id of ["i=9211", "i=9212", "i=9213"]) {
        const typeMethod = addressSpace.findNode(id);
        typeMethod.bindMethod(function (inputs, context, callback) {
            const own = context.object.getMethodByName(typeMethod.browseName.name);
            if (!own || own === typeMethod) return callback(null, { statusCode: StatusCodes.BadMethodInvalid });
            own.execute(context.object, inputs, context, callback);
        });
    }

    addressSpace.installAlarmsAndConditionsService();
    // Alarm on Temperature: active while it is above 24 (or below 16), so on its own every cycle.
    temperature.addReference({ referenceType: "HasEventSource", isForward: false, nodeId: demo.nodeId });
    serverObj.addReference({ referenceType: "HasNotifier", nodeId: demo.nodeId });
    const alarm = namespace.instantiateExclusiveLimitAlarm("ExclusiveLimitAlarmType", {
        nodeId: "s=Demo.TemperatureAlarm", browseName: "TemperatureAlarm",
        componentOf: demo, conditionSource: temperature, inputNode: temperature,
        optionals: ["ConfirmedState", "Confirm", "ShelvingState"], maxTimeShelved: 3600 * 1000,
        highLimit: 24, lowLimit: 16
    });
    alarm.setEnabledState(true);

    // Events of the Server object: one BaseEventType event every 500 ms, and all of them logged.
    serverObj.setEventNotifier(0x05); // SubscribeToEvents | HistoryRead
    serverObj.on("event", (eventData) => eventLog.push({ time: Date.now(), eventData }));
    serverObj.historyRead = async (context, details) => {
        if (!(details instanceof ReadEventDetails)) {
            return new HistoryReadResult({ statusCode: StatusCodes.BadHistoryOperationUnsupported });
        }
        const lo = details.startTime ? details.startTime.getTime() : 0;
        const hi = details.endTime ? details.endTime.getTime() : Date.now();
        const selectClauses = (details.filter && details.filter.selectClauses) || [];
        const events = eventLog
            .filter((e) => e.time >= Math.min(lo, hi) && e.time <= Math.max(lo, hi))
            .slice(0, details.numValuesPerNode || undefined)
            .map((e) => new HistoryEventFieldList({ eventFields: extractEventFields(context, selectClauses, e.eventData) }));
        return new HistoryReadResult({ statusCode: StatusCodes.Good, historyData: new HistoryEvent({ events }) });
    };

    const currentTime = addressSpace.findNode("i=2258");
    const timeHistory = installHistory(currentTime);
    const temperatureHistory = installHistory(temperature);
    let tick = 0;
    setInterval(() => {
        tick++;
        counter.setValueFromSource({ dataType: DataType.Int32, value: tick });
        const t = 20 + 6 * Math.sin(tick / 4);
        temperature.setValueFromSource({ dataType: DataType.Double, value: Math.round(t * 100) / 100 });
        sample(temperatureHistory, temperature.readValue().value);
        serverObj.raiseEvent("BaseEventType", {
            severity: { dataType: DataType.UInt16, value: 100 + (tick % 8) * 100 },
            message: { dataType: DataType.LocalizedText, value: { text: "Tick " + tick } },
            sourceName: { dataType: DataType.String, value: "Server" }
        });
    }, 500);
    // CurrentTime is the server's clock: its sample each second is the time of sampling.
    setInterval(() => sample(timeHistory, new Variant({ dataType: DataType.DateTime, value: new Date() })), 1000);
    addAggregateSupport(addressSpace);
}

// ---- Services node-opcua leaves unsupported ----------------------------------------------------
function addServices(server) {
    // Requests still waiting for their answer, for Cancel.
    const pending = new Set();
    const onRequest = server.on_request.bind(server);
    server.on_request = (message, channel) => {
        if (!channel.$tracked) {
            channel.$tracked = true;
            const send = channel.send_response.bind(channel);
            channel.send_response = (type, response, msg, ...rest) => {
                if (msg && msg.$cancelled) return;
                pending.delete(msg);
                return send(type, response, msg, ...rest);
            };
        }
        message.$channel = channel;
        pending.add(message);
        onRequest(message, channel);
    };

    server._on_CancelRequest = function (message, channel) {
        this._apply_on_SessionObject(CancelResponse, message, channel, (session, sendResponse) => {
            let cancelCount = 0;
            for (const m of [...pending]) {
                if (m === message || m.session !== session || m.request.requestHeader.requestHandle !== message.request.requestHandle) continue;
                m.$channel.send_response("MSG", new ServiceFault({
                    responseHeader: { serviceResult: StatusCodes.BadRequestCancelledByClient }
                }), m);
                m.$cancelled = true;
                cancelCount++;
            }
            sendResponse(new CancelResponse({ cancelCount }));
        });
    };

    server._on_HistoryUpdateRequest = function (message, channel) {
        this._apply_on_SessionObject(HistoryUpdateResponse, message, channel, (session, sendResponse, sendError) => {
            const details = message.request.historyUpdateDetails || [];
            if (!details.length) return sendError(StatusCodes.BadNothingToDo);
            const userName = session.userIdentityToken && session.userIdentityToken.userName || "";
            const results = details.map((d) => {
                const history = histories.get(d.nodeId.toString());
                if (!history) return new HistoryUpdateResult({ statusCode: StatusCodes.BadHistoryOperationUnsupported });
                if (d instanceof UpdateDataDetails) {
                    return new HistoryUpdateResult({ statusCode: StatusCodes.Good, operationResults: history.update(d, userName) });
                }
                if (d instanceof DeleteRawModifiedDetails) {
                    return new HistoryUpdateResult({ statusCode: history.deleteRange(d, userName) });
                }
                return new HistoryUpdateResult({ statusCode: StatusCodes.BadHistoryOperationUnsupported });
            });
            sendResponse(new HistoryUpdateResponse({ results }));
        });
    };
}

async function main() {
    const serverCertificateManager = new OPCUACertificateManager({
        rootFolder: path.join(pkiRoot, "server"), automaticallyAcceptUnknownCertificate: true
    });
    const userCertificateManager = new OPCUACertificateManager({
        rootFolder: path.join(pkiRoot, "user"), automaticallyAcceptUnknownCertificate: true
    });
    const server = new OPCUAServer({
        port,
        host: "localhost",
        hostname: "localhost",
        serverCertificateManager,
        userCertificateManager,
        securityModes: [MessageSecurityMode.None, MessageSecurityMode.Sign, MessageSecurityMode.SignAndEncrypt],
        securityPolicies: [SecurityPolicy.None, SecurityPolicy.Basic256Sha256],
        allowAnonymous: true,
        userManager: { isValidUser: (userName, password) => userName === USER && password === PASSWORD },
        buildInfo: { productName: "Calnovex OPC UA test server", buildNumber: "1", buildDate: new Date() },
        serverCapabilities: { maxBrowseContinuationPoints: 10, maxHistoryContinuationPoints: 10 }
    });
    await server.initialize();
    buildAddressSpace(server);
    addServices(server);
    await server.start();
    console.log("Test OPC UA server ready at " + server.getEndpointUrl());
    const stop = async () => { await server.shutdown(500); process.exit(0); };
    process.on("SIGINT", stop);
    process.on("SIGTERM", stop);
}

main().catch((err) => { console.error(err); process.exit(1); });
