/*
 * Drives the file methods of one server node through a single session. open obtains a handle, and
 * read, write, getPosition and setPosition pass that handle back until closeFile releases it. The
 * handle and the isOpen flag are the shared state, so these handle-based calls return
 * CalnovexInvalidArgument until open has succeeded. Method node ids are filled lazily by
 * ensureMethodsResolved before the first call. downloadTo and uploadFrom chain open, a chunked
 * loop and closeFile, and byte payloads travel through the variant as ISO-8859-1 strings.
 */
package com.calnovex.opcua;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * State-aware wrapper around an OPC UA FileType instance. Open/Close pairing and
 * file-handle lifetime live here.
 *
 *   - The helper reads use try-with-resources around the returned OpcUaDataValue,
 *     and every intermediate OpcUaVariant is disposed explicitly.
 *   - Method NodeIds are resolved once by browse path and cached as strings; methods
 *     are called by string NodeId through OpcUaSession.call(objectId, methodId, ...).
 *
 * {@link #downloadTo}/{@link #uploadFrom} are blocking.
 */
public final class OpcUaFile implements AutoCloseable
{
    // Standard FileType method NodeIds, used when browse-path translation fails.
    private static final String NID_OPEN_TYPE          = "i=11580";
    private static final String NID_READ_TYPE          = "i=11585";
    private static final String NID_WRITE_TYPE         = "i=11588";
    private static final String NID_CLOSE_TYPE         = "i=11583";
    private static final String NID_GET_POSITION_TYPE  = "i=11590";
    private static final String NID_SET_POSITION_TYPE  = "i=11593";

    /**
     * Chunk size in bytes for downloadTo and uploadFrom; in downloadTo a read returning fewer
     * bytes than this is taken as end of file.
     */
    private static final int DEFAULT_CHUNK = 4096;

    /** FileType OpenMode flag values. */
    public static final class Mode
    {
        /**
         * Values are single bits meant to be combined with |; uploadFrom sends WRITE |
         * ERASE_EXISTING, that is 0x02 | 0x04 = 0x06.
         */
        public static final byte READ            = 0x01;
        public static final byte WRITE           = 0x02;
        public static final byte ERASE_EXISTING  = 0x04;
        public static final byte APPEND          = 0x08;

        /**
         * Holds constants only, so it is never instantiated.
         */
        private Mode() {}
    }

    /**
     * FileType ByteString payload encoding. ISO-8859-1 is byte-identity for the
     * first 256 code points: {@code new String(b, ISO_8859_1).getBytes(ISO_8859_1)}
     * returns the original byte array exactly.
     */
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private final OpcUaSession      ua;
    private final String            fileNodeId;
    /**
     * Method node ids used by the calls: null until ensureMethodsResolved runs, then either the
     * translated id or the matching NID_* fallback.
     */
    private       String            nidOpen, nidRead, nidWrite, nidClose, nidGetPos, nidSetPos;
    /**
     * Set at the start of resolution, so translation is attempted at most once per instance, even
     * when it fails.
     */
    private       boolean           methodsResolved;
    /**
     * Server-issued handle from Open; reset to 0 whenever isOpen goes false, and open rejects a
     * returned 0.
     */
    private       long              fileHandle;
    private       boolean           isOpen;

    public OpcUaFile(OpcUaSession ua, String fileNodeId)
    {
        // Both arguments are checked once here, so later methods use them without null checks.
        if (ua == null) throw new IllegalArgumentException("ua");
        if (fileNodeId == null || fileNodeId.isEmpty()) throw new IllegalArgumentException("fileNodeId");
        this.ua = ua;
        this.fileNodeId = fileNodeId;
    }

    public boolean isOpen()    { return isOpen; }
    public long fileHandle()   { return fileHandle; }
    public String fileNodeId() { return fileNodeId; }

    // ---- Metadata reads ------------------------------------------------

    public long size()         { return readChildAsLong("Size"); }
    /**
     * The int cast keeps only the low 32 bits of the value read; an unreadable property comes back
     * from readChildAsLong as 0.
     */
    public int openCount()     { return (int) readChildAsLong("OpenCount"); }
    public boolean writable()     { return readChildAsBool("Writable"); }
    public boolean userWritable() { return readChildAsBool("UserWritable"); }

    // ---- Open / Close --------------------------------------------------

    /** Open the file. Binds the returned file handle to this wrapper. */
    public Enums.StatusCode open(byte mode)
    {
        // One handle per wrapper: a second open without closeFile is refused rather than replacing
        // the current handle.
        if (isOpen) return Enums.StatusCode.CalnovexInvalidArgument;
        ensureMethodsResolved();
        try (OpcUaVariant vmode = new OpcUaVariant())
        {
            // Masking widens the signed byte to 0..255, so 0x06 stays 6 and (byte) 0x88 becomes
            // 136 instead of -120.
            vmode.setByte(mode & 0xFF);
            List<OpcUaVariant> outs = null;
            try
            {
                outs = ua.call(fileNodeId, nidOpen, vmode);
                if (outs == null || outs.isEmpty()) return Enums.StatusCode.Bad;
                Long h = outs.get(0).asUInt32();
                // A missing or zero handle leaves the wrapper closed and reports Bad.
                if (h == null || h == 0) return Enums.StatusCode.Bad;
                fileHandle = h;
                isOpen = true;
                return Enums.StatusCode.Good;
            }
            catch (OpcUaException ex) { return ex.statusCode; }
            catch (Throwable t)       { return Enums.StatusCode.Bad; }
            finally { disposeOuts(outs); }
        }
    }

    public Enums.StatusCode closeFile()
    {
        // Closing when nothing is open returns Good without a server call, so closeFile and close
        // can be repeated.
        if (!isOpen) return Enums.StatusCode.Good;
        ensureMethodsResolved();
        try (OpcUaVariant vH = new OpcUaVariant())
        {
            // The cast keeps the low 32 bits of the handle, which is how the handle is passed as
            // UInt32 here and in the other handle-based calls.
            vH.setUInt32((int) fileHandle);
            List<OpcUaVariant> outs = null;
            try
            {
                outs = ua.call(fileNodeId, nidClose, vH);
                // State is cleared on success and in both catch branches, so after any Close
                // attempt the wrapper counts as closed and open may be called again.
                isOpen = false;
                fileHandle = 0;
                return Enums.StatusCode.Good;
            }
            catch (OpcUaException ex) { isOpen = false; fileHandle = 0; return ex.statusCode; }
            catch (Throwable t)       { isOpen = false; fileHandle = 0; return Enums.StatusCode.Bad; }
            finally { disposeOuts(outs); }
        }
    }

    // ---- Read / Write --------------------------------------------------

    public Map.Entry<Enums.StatusCode, byte[]> read(int length)
    {
        if (!isOpen) return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.CalnovexInvalidArgument, new byte[0]);
        // A non-positive length returns an empty Good result without contacting the server.
        if (length <= 0) return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.Good, new byte[0]);
        ensureMethodsResolved();
        try (OpcUaVariant vH = new OpcUaVariant(); OpcUaVariant vL = new OpcUaVariant())
        {
            vH.setUInt32((int) fileHandle);
            vL.setInt32(length);
            List<OpcUaVariant> outs = null;
            try
            {
                outs = ua.call(fileNodeId, nidRead, vH, vL);
                // No output argument is treated as end of data: Good with an empty array, which
                // makes downloadTo stop.
                if (outs == null || outs.isEmpty())
                    return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.Good, new byte[0]);
                // The first output is turned back into bytes through ISO-8859-1; a null or empty
                // string gives a zero-length array.
                byte[] bytes = extractByteString(outs.get(0));
                return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.Good, bytes);
            }
            catch (OpcUaException ex) { return new AbstractMap.SimpleImmutableEntry<>(ex.statusCode, new byte[0]); }
            catch (Throwable t)       { return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.Bad, new byte[0]); }
            finally { disposeOuts(outs); }
        }
    }

    public Enums.StatusCode write(byte[] data)
    {
        if (!isOpen) return Enums.StatusCode.CalnovexInvalidArgument;
        // Null or empty data succeeds without a server call, since there is nothing to send.
        if (data == null || data.length == 0) return Enums.StatusCode.Good;
        ensureMethodsResolved();
        try (OpcUaVariant vH = new OpcUaVariant();
             OpcUaVariant vD = buildByteStringVariant(data))
        {
            vH.setUInt32((int) fileHandle);
            List<OpcUaVariant> outs = null;
            try
            {
                outs = ua.call(fileNodeId, nidWrite, vH, vD);
                // Write outputs are not inspected; Good only means the call did not throw.
                return Enums.StatusCode.Good;
            }
            catch (OpcUaException ex) { return ex.statusCode; }
            catch (Throwable t)       { return Enums.StatusCode.Bad; }
            finally { disposeOuts(outs); }
        }
    }

    // ---- Position ------------------------------------------------------

    public Map.Entry<Enums.StatusCode, Long> getPosition()
    {
        if (!isOpen) return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.CalnovexInvalidArgument, 0L);
        ensureMethodsResolved();
        try (OpcUaVariant vH = new OpcUaVariant())
        {
            vH.setUInt32((int) fileHandle);
            List<OpcUaVariant> outs = null;
            try
            {
                outs = ua.call(fileNodeId, nidGetPos, vH);
                if (outs == null || outs.isEmpty())
                    return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.Good, 0L);
                // A null from asInt64 is reported as position 0 with Good.
                Long pos = outs.get(0).asInt64();
                return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.Good, pos == null ? 0L : pos);
            }
            catch (OpcUaException ex) { return new AbstractMap.SimpleImmutableEntry<>(ex.statusCode, 0L); }
            catch (Throwable t)       { return new AbstractMap.SimpleImmutableEntry<>(Enums.StatusCode.Bad, 0L); }
            finally { disposeOuts(outs); }
        }
    }

    public Enums.StatusCode setPosition(long pos)
    {
        if (!isOpen) return Enums.StatusCode.CalnovexInvalidArgument;
        ensureMethodsResolved();
        try (OpcUaVariant vH = new OpcUaVariant(); OpcUaVariant vP = new OpcUaVariant())
        {
            vH.setUInt32((int) fileHandle);
            // The position goes out as Int64 next to the handle; no range check is made here.
            vP.setInt64(pos);
            List<OpcUaVariant> outs = null;
            try
            {
                outs = ua.call(fileNodeId, nidSetPos, vH, vP);
                return Enums.StatusCode.Good;
            }
            catch (OpcUaException ex) { return ex.statusCode; }
            catch (Throwable t)       { return Enums.StatusCode.Bad; }
            finally { disposeOuts(outs); }
        }
    }

    // ---- High-level helpers --------------------------------------------

    /**
     * Pull the file at fileNodeId into a local file in 4 KB chunks. Opens with
     * OpenMode.Read. progress (long transferred, long total) fires after the open and
     * after each non-empty read.
     */
    public Enums.StatusCode downloadTo(Path localPath, BiConsumer<Long, Long> progress)
    {
        if (localPath == null) return Enums.StatusCode.CalnovexInvalidArgument;
        // Total is read before opening; if Size cannot be read it is 0, and progress reports then
        // carry a zero total.
        long total = size();
        Enums.StatusCode rcOpen = open(Mode.READ);
        // If open fails, no local file is created and no Close is sent, because the try and its
        // finally are not yet entered.
        if (rcOpen != Enums.StatusCode.Good) return rcOpen;
        long done = 0;
        try (OutputStream fs = Files.newOutputStream(localPath))
        {
            // Callback exceptions are swallowed, so a failing listener cannot abort the transfer.
            if (progress != null) { try { progress.accept(0L, total); } catch (Throwable ignored) {} }
            while (true)
            {
                Map.Entry<Enums.StatusCode, byte[]> r = read(DEFAULT_CHUNK);
                // A failed read returns its status at once; the finally still closes the remote
                // file, and the local file keeps the bytes already written.
                if (r.getKey() != Enums.StatusCode.Good) return r.getKey();
                byte[] chunk = r.getValue();
                if (chunk == null || chunk.length == 0) break;
                fs.write(chunk);
                done += chunk.length;
                if (progress != null) { try { progress.accept(done, total); } catch (Throwable ignored) {} }
                // Example: a 10000-byte file reads 4096, 4096 and 1808 bytes, and the short third
                // chunk ends the loop with done = 10000. For exactly 8192 bytes the third read is
                // empty, and the check above ends the loop instead.
                if (chunk.length < DEFAULT_CHUNK) break;
            }
            return Enums.StatusCode.Good;
        }
        catch (IOException ex) { return Enums.StatusCode.Bad; }
        finally { try { closeFile(); } catch (Throwable ignored) {} }
    }

    /**
     * Push a local file to fileNodeId in 4 KB chunks. Opens with OpenMode.Write |
     * OpenMode.EraseExisting so an existing remote file is truncated first. progress
     * (long transferred, long total) fires after the open and after each write.
     */
    public Enums.StatusCode uploadFrom(Path localPath, BiConsumer<Long, Long> progress)
    {
        if (localPath == null) return Enums.StatusCode.CalnovexInvalidArgument;
        // A missing local file counts as a bad argument, and the remote file is neither opened nor
        // erased.
        if (!Files.exists(localPath)) return Enums.StatusCode.CalnovexInvalidArgument;
        long total;
        // The local size serves only as the total in progress reports.
        try { total = Files.size(localPath); } catch (IOException ex) { return Enums.StatusCode.Bad; }
        Enums.StatusCode rcOpen = open((byte) (Mode.WRITE | Mode.ERASE_EXISTING));
        if (rcOpen != Enums.StatusCode.Good) return rcOpen;
        long done = 0;
        try (InputStream fs = Files.newInputStream(localPath))
        {
            if (progress != null) { try { progress.accept(0L, total); } catch (Throwable ignored) {} }
            byte[] buf = new byte[DEFAULT_CHUNK];
            while (true)
            {
                int n = fs.read(buf, 0, buf.length);
                // InputStream.read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break;
                // A full buffer is sent as is, and a partial read is copied so only n bytes go
                // out: a 5000-byte file sends 4096 bytes and then a 904-byte slice. Reusing buf
                // works because write has encoded the array into a new string before the next read
                // refills it.
                byte[] chunk = (n == buf.length) ? buf : slice(buf, n);
                Enums.StatusCode rc = write(chunk);
                // A failed write stops the upload; the remote file is then closed holding the
                // chunks already written.
                if (rc != Enums.StatusCode.Good) return rc;
                done += n;
                if (progress != null) { try { progress.accept(done, total); } catch (Throwable ignored) {} }
            }
            return Enums.StatusCode.Good;
        }
        catch (IOException ex) { return Enums.StatusCode.Bad; }
        finally { try { closeFile(); } catch (Throwable ignored) {} }
    }

    public Enums.StatusCode downloadTo(String localPath, BiConsumer<Long, Long> progress)
    {
        // Paths.get can throw InvalidPathException for a malformed string, and that exception
        // propagates instead of becoming a status code.
        return downloadTo(Paths.get(localPath), progress);
    }

    public Enums.StatusCode uploadFrom(String localPath, BiConsumer<Long, Long> progress)
    {
        return uploadFrom(Paths.get(localPath), progress);
    }

    @Override
    public void close()
    {
        // Only an open handle triggers Close, and its errors are swallowed, so try-with-resources
        // never throws from here.
        if (isOpen)
        {
            try { closeFile(); } catch (Throwable ignored) {}
        }
    }

    // ---- Internals -----------------------------------------------------

    private void ensureMethodsResolved()
    {
        if (methodsResolved) return;
        // The fallbacks are assigned before the server round trip, so any failure below still
        // leaves a full set of ids.
        methodsResolved = true;
        nidOpen   = NID_OPEN_TYPE;
        nidRead   = NID_READ_TYPE;
        nidWrite  = NID_WRITE_TYPE;
        nidClose  = NID_CLOSE_TYPE;
        nidGetPos = NID_GET_POSITION_TYPE;
        nidSetPos = NID_SET_POSITION_TYPE;
        try
        {
            // Results are matched to these paths by index, so this order and the indexes below
            // must stay aligned.
            List<Map.Entry<String, String>> paths = new ArrayList<>(6);
            paths.add(new AbstractMap.SimpleImmutableEntry<>(fileNodeId, "Open"));
            paths.add(new AbstractMap.SimpleImmutableEntry<>(fileNodeId, "Read"));
            paths.add(new AbstractMap.SimpleImmutableEntry<>(fileNodeId, "Write"));
            paths.add(new AbstractMap.SimpleImmutableEntry<>(fileNodeId, "Close"));
            paths.add(new AbstractMap.SimpleImmutableEntry<>(fileNodeId, "GetPosition"));
            paths.add(new AbstractMap.SimpleImmutableEntry<>(fileNodeId, "SetPosition"));

            List<TranslateResult> res = ua.translateBrowsePaths(paths);
            // Results are used only when exactly six come back; each replaces its fallback only if
            // isGood accepts it.
            if (res != null && res.size() == 6)
            {
                if (isGood(res.get(0))) nidOpen   = res.get(0).nodeId;
                if (isGood(res.get(1))) nidRead   = res.get(1).nodeId;
                if (isGood(res.get(2))) nidWrite  = res.get(2).nodeId;
                if (isGood(res.get(3))) nidClose  = res.get(3).nodeId;
                if (isGood(res.get(4))) nidGetPos = res.get(4).nodeId;
                if (isGood(res.get(5))) nidSetPos = res.get(5).nodeId;
            }
        }
        catch (Throwable ignored) {}
    }

    private static boolean isGood(TranslateResult r)
    {
        // Accepts a result only with Good status and a non-empty node id.
        return r != null && r.status == Enums.StatusCode.Good && r.nodeId != null && !r.nodeId.isEmpty();
    }

    private long readChildAsLong(String browseName)
    {
        try
        {
            // The property is found by browse name under the file node; a missing node gives 0.
            OpcUaNode node = ua.resolve(fileNodeId, browseName);
            if (node == null) return 0L;
            try (OpcUaDataValue dv = ua.read(node.getNodeId()))
            {
                if (!dv.isGood()) return 0L;
                OpcUaVariant v = dv.variant();
                if (v == null) return 0L;
                // Conversions are tried in the order Int64, UInt32, Int32, Double, and the first
                // non-null wins; a Double is truncated, so 12.9 becomes 12. Every failure yields
                // 0, so callers cannot tell an unreadable property from a real zero.
                Long l = v.asInt64();
                if (l != null) return l;
                Long u = v.asUInt32();
                if (u != null) return u;
                Integer i = v.asInt32();
                if (i != null) return i;
                Double d = v.asDouble();
                if (d != null) return d.longValue();
                return 0L;
            }
        }
        catch (Throwable ignored) { return 0L; }
    }

    private boolean readChildAsBool(String browseName)
    {
        try
        {
            OpcUaNode node = ua.resolve(fileNodeId, browseName);
            if (node == null) return false;
            try (OpcUaDataValue dv = ua.read(node.getNodeId()))
            {
                if (!dv.isGood()) return false;
                // Anything but a Boolean true reads as false; a null variant throws here and the
                // catch also turns that into false.
                Boolean b = dv.variant().asBoolean();
                return b != null && b;
            }
        }
        catch (Throwable ignored) { return false; }
    }

    private static OpcUaVariant buildByteStringVariant(byte[] data)
    {
        OpcUaVariant v = new OpcUaVariant();
        // Each byte maps to one char from 0 to 255 (0xFF becomes U+00FF), so extractByteString can
        // restore the exact bytes.
        if (data == null || data.length == 0) v.setString("");
        else v.setString(new String(data, ISO_8859_1));
        return v;
    }

    private static byte[] extractByteString(OpcUaVariant v)
    {
        if (v == null) return new byte[0];
        String s = v.asString();
        if (s == null || s.isEmpty()) return new byte[0];
        return s.getBytes(ISO_8859_1);
    }

    /**
     * Copies the first n bytes; n must lie between 0 and src.length, or arraycopy throws.
     */
    private static byte[] slice(byte[] src, int n)
    {
        byte[] r = new byte[n];
        System.arraycopy(src, 0, r, 0, n);
        return r;
    }

    /**
     * Closes each output variant and ignores errors per item, so one failing close does not skip
     * the rest; a null list or null entries are skipped.
     */
    private static void disposeOuts(List<OpcUaVariant> outs)
    {
        if (outs == null) return;
        for (OpcUaVariant v : outs)
        {
            try { if (v != null) v.close(); } catch (Throwable ignored) {}
        }
    }
}
