/*
 * Holds standard OPC UA NodeIds as string constants in the text form "i=<number>". Because there
 * is no "ns=" prefix, each one is a numeric identifier in namespace 0. Callers pass them straight
 * to string-taking client calls, as the demo does for node lookup, browsing, subscriptions and
 * history. The class has no state and cannot be instantiated. Every field is a compile-time
 * constant, so Java inlines its value into each caller, and changing a value means recompiling
 * those callers too.
 */
package com.calnovex.opcua;

/** 常用 OPC UA 标准 NodeId 常量 */
public final class WellKnownNodes {
    /**
     * The private constructor blocks instantiation, because the class is only a holder for static
     * constants.
     */
    private WellKnownNodes() {}

    /**
     * These are the standard folder nodes of the address space. ROOT_FOLDER is the top, and
     * Objects, Types and Views are organized beneath it, so a browse for well-known content
     * usually starts from one of these.
     */
    public static final String ROOT_FOLDER                          = "i=84";
    public static final String OBJECTS_FOLDER                       = "i=85";
    public static final String TYPES_FOLDER                         = "i=86";
    public static final String VIEWS_FOLDER                         = "i=87";
    public static final String OBJECT_TYPES_FOLDER                  = "i=88";
    public static final String VARIABLE_TYPES_FOLDER                = "i=89";
    public static final String DATA_TYPES_FOLDER                    = "i=90";
    public static final String REFERENCE_TYPES_FOLDER               = "i=91";

    /**
     * This group covers the Server object and its ServerStatus subtree. The demo reads CurrentTime
     * and ProductName from it, and uses SERVER as the start node for paged browsing, browse-path
     * translation and history event reads.
     */
    public static final String SERVER                               = "i=2253";
    public static final String SERVER_SERVER_ARRAY                  = "i=2254";
    public static final String SERVER_NAMESPACE_ARRAY               = "i=2255";
    public static final String SERVER_SERVER_STATUS                 = "i=2256";
    public static final String SERVER_SERVER_STATUS_START_TIME      = "i=2257";
    public static final String SERVER_SERVER_STATUS_CURRENT_TIME    = "i=2258";
    public static final String SERVER_SERVER_STATUS_STATE           = "i=2259";
    public static final String SERVER_SERVER_STATUS_BUILD_INFO      = "i=2260";
    public static final String SERVER_SERVER_STATUS_BUILD_INFO_PRODUCT_NAME       = "i=2261";
    public static final String SERVER_SERVER_STATUS_BUILD_INFO_PRODUCT_URI        = "i=2262";
    public static final String SERVER_SERVER_STATUS_BUILD_INFO_MANUFACTURER_NAME  = "i=2263";
    public static final String SERVER_SERVER_STATUS_BUILD_INFO_SOFTWARE_VERSION   = "i=2264";
    public static final String SERVER_SERVER_STATUS_BUILD_INFO_BUILD_NUMBER       = "i=2265";
    public static final String SERVER_SERVER_STATUS_BUILD_INFO_BUILD_DATE         = "i=2266";
    /**
     * The identifiers of these two fields do not continue the run above, so each constant must be
     * looked up individually. Never derive one from a neighbour by arithmetic.
     */
    public static final String SERVER_SERVER_STATUS_SECONDS_TILL_SHUTDOWN        = "i=2992";
    public static final String SERVER_SERVER_STATUS_SHUTDOWN_REASON              = "i=2993";

    /**
     * This group holds reference type NodeIds, for use wherever a reference type filter is taken.
     * The declaration order is not numeric (33 comes before 32, and 47 before 46), so refer to
     * them by name rather than by position or range.
     */
    public static final String REFERENCES                           = "i=31";
    public static final String HIERARCHICAL_REFERENCES              = "i=33";
    public static final String NON_HIERARCHICAL_REFERENCES          = "i=32";
    public static final String ORGANIZES                            = "i=35";
    public static final String HAS_EVENT_SOURCE                     = "i=36";
    public static final String HAS_MODELLING_RULE                   = "i=37";
    public static final String HAS_ENCODING                         = "i=38";
    public static final String HAS_DESCRIPTION                      = "i=39";
    public static final String HAS_TYPE_DEFINITION                  = "i=40";
    public static final String HAS_COMPONENT                        = "i=47";
    public static final String HAS_PROPERTY                         = "i=46";
    public static final String HAS_CHILD                            = "i=34";

    /**
     * This group holds the built-in data type NodeIds. BASE_DATA_TYPE is the abstract root of the
     * data type hierarchy, and the others are the concrete built-in scalar types with small fixed
     * identifiers.
     */
    public static final String BASE_DATA_TYPE                       = "i=24";
    public static final String BOOLEAN                              = "i=1";
    public static final String SBYTE                                = "i=2";
    public static final String BYTE                                 = "i=3";
    public static final String INT16                                = "i=4";
    public static final String UINT16                               = "i=5";
    public static final String INT32                                = "i=6";
    public static final String UINT32                               = "i=7";
    public static final String INT64                                = "i=8";
    public static final String UINT64                               = "i=9";
    public static final String FLOAT                                = "i=10";
    public static final String DOUBLE                               = "i=11";
    public static final String STRING                               = "i=12";
    public static final String DATE_TIME                            = "i=13";
    public static final String GUID                                 = "i=14";
    public static final String BYTE_STRING                          = "i=15";
    public static final String XML_ELEMENT                          = "i=16";
    public static final String NODE_ID_TYPE                         = "i=17";
    public static final String STATUS_CODE                          = "i=19";
}
