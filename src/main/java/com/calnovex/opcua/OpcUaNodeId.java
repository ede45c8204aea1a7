package com.calnovex.opcua;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents an OPC UA NodeId in a type-safe manner.
 * <p>
 * This class encapsulates the namespace index, identifier type (Numeric, String, GUID, Opaque),
 * and the identifier value itself. It provides methods for creating, parsing, and
 * formatting NodeIds according to the OPC UA specification.
 * </p>
 * <p>
 * Instances of this class are immutable.
 * </p>
 */
public final class OpcUaNodeId {

  /** The index of the namespace this NodeId belongs to. 0 is reserved for OPC UA standard namespace. */
  private final int namespaceIndex;

  /** The type of the identifier (NUMERIC, STRING, GUID, OPAQUE). */
  private final NodeIdType idType;

  /** The identifier value. The actual type depends on {@link #idType} (Long, String, UUID, byte[]). */
  private final Object identifier;

  /**
   * Private constructor ensuring objects are created via factory methods or parsing.
   *
   * @param namespaceIndex Namespace index (0-65535).
   * @param idType         The type of the identifier.
   * @param identifier     The identifier value corresponding to the idType.
   */
  private OpcUaNodeId(int namespaceIndex, NodeIdType idType, Object identifier) {
    // The namespace index is an unsigned 16-bit value, checked here so that every factory and
    // parse path shares one rule. For example, 65536 throws.
    if (namespaceIndex < 0 || namespaceIndex > 0xFFFF) {
      throw new IllegalArgumentException("namespaceIndex out of range: " + namespaceIndex);
    }
    this.namespaceIndex = namespaceIndex;
    // A null type falls back to NUMERIC, so idType is never null in the switches below.
    this.idType = idType == null ? NodeIdType.NUMERIC : idType;
    this.identifier = identifier; // Assumed to be normalized by specific factory methods
  }

  // --- Getters ---

  /** Gets the namespace index. */
  public int namespaceIndex() { return namespaceIndex; }

  /** Gets the identifier type. */
  public NodeIdType idType() { return idType; }

  /** Gets the raw identifier object (type depends on {@link #idType()}). */
  public Object identifier() { return identifier; }

  // --- Static Instance & Utility Methods ---

  /**
   * Represents a null or unassigned NodeId (ns=0;i=0).
   */
  public static final OpcUaNodeId NULL = new OpcUaNodeId(0, NodeIdType.NUMERIC, 0L);

  /**
   * Checks if this NodeId represents the null state (ns=0;i=0, or an empty string, GUID or byte string identifier).
   * @return true if this is a null NodeId, false otherwise.
   */
  public boolean isNull() {
    // A null identifier counts as a null NodeId before the type is looked at. The factories never
    // pass null, but this constructor does not reject it.
    if (identifier == null) return true;
    switch (idType) {
      case NUMERIC:
        // Numeric zero is null only in namespace 0, so ns=1;i=0 is not null. Empty string, GUID
        // and opaque identifiers count as null in any namespace.
        return identifier instanceof Long l && (l == 0L) && (namespaceIndex == 0);
      case STRING:
        return identifier instanceof String s && s.isEmpty();
      case GUID:
        // Check if the UUID is all zeros
        return identifier instanceof UUID u && u.getMostSignificantBits() == 0L && u.getLeastSignificantBits() == 0L;
      case OPAQUE:
        return identifier instanceof byte[] b && b.length == 0;
      default:
        return true; // Should not happen
    }
  }

  // --- Factory Methods ---

  /**
   * Creates a NodeId with a numeric identifier.
   * @param ns The namespace index.
   * @param id The unsigned 32-bit integer identifier (passed as long; only the low 32 bits are kept).
   * @return A new OpcUaNodeId instance.
   * @throws IllegalArgumentException if ns is out of valid range.
   */
  public static OpcUaNodeId fromNumeric(int ns, long id) {
    // The mask wraps the value instead of rejecting it. For example, -1 becomes 4294967295 and
    // 0x1_0000_0005 becomes 5. tryParse range-checks the value before calling this.
    return new OpcUaNodeId(ns, NodeIdType.NUMERIC, id & 0xFFFF_FFFFL);
  }

  /**
   * Creates a NodeId with a string identifier.
   * @param ns The namespace index.
   * @param id The string identifier (null will be treated as empty string).
   * @return A new OpcUaNodeId instance.
   */
  public static OpcUaNodeId fromString(int ns, String id) {
    // A null id is stored as an empty string, so it equals fromString(ns, "") and isNull() reports
    // true.
    return new OpcUaNodeId(ns, NodeIdType.STRING, id == null ? "" : id);
  }

  /**
   * Creates a NodeId with a GUID identifier.
   * @param ns The namespace index.
   * @param id The UUID identifier (null will be treated as null GUID).
   * @return A new OpcUaNodeId instance.
   */
  public static OpcUaNodeId fromGuid(int ns, UUID id) {
    return new OpcUaNodeId(ns, NodeIdType.GUID, id == null ? new UUID(0, 0) : id);
  }

  /**
   * Creates a NodeId with an opaque (byte string) identifier.
   * The byte array is cloned to ensure immutability.
   * @param ns The namespace index.
   * @param id The byte array identifier (null will be treated as empty byte array).
   * @return A new OpcUaNodeId instance.
   */
  public static OpcUaNodeId fromOpaque(int ns, byte[] id) {
    // The clone keeps later writes to the caller's array from changing this id's equality or hash.
    return new OpcUaNodeId(ns, NodeIdType.OPAQUE, id == null ? new byte[0] : id.clone());
  }

  // --- String Conversion & Parsing ---

  /**
   * Returns the string representation of this NodeId.
   * Examples: "i=84", "ns=1;i=5001", "s=MyNode", "ns=2;g=...", "ns=3;b=..."
   * <p>
   * Note: Namespace index is omitted if it's 0.
   *
   * @return The formatted NodeId string.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(32);
    // The prefix is left out for namespace 0 because tryParse defaults to 0 when there is no
    // prefix, so the text round-trips.
    if (namespaceIndex != 0) {
      sb.append("ns=").append(namespaceIndex).append(';');
    }
    switch (idType) {
      case NUMERIC:
        long n = identifier instanceof Long l ? l : 0L;
        sb.append("i=").append(n);
        break;
      case STRING:
        sb.append("s=").append(identifier instanceof String s ? s : "");
        break;
      case GUID:
        // The GUID is written without braces. tryParse accepts it with or without braces.
        UUID u = identifier instanceof UUID uuid ? uuid : new UUID(0, 0);
        sb.append("g=").append(u.toString());
        break;
      case OPAQUE:
        byte[] b = identifier instanceof byte[] bytes ? bytes : new byte[0];
        // This uses the basic Base64 alphabet with padding, the same one Base64.getDecoder() in
        // tryParse expects, so b= values round-trip.
        sb.append("b=").append(Base64.getEncoder().encodeToString(b));
        break;
    }
    return sb.toString();
  }

  /**
   * Parses a standard OPC UA NodeId string representation.
   * Supports formats like "i=...", "s=...", "g=...", "b=...",
   * "ns=X;i=...", "ns=X;s=...", etc. Whitespace is trimmed.
   * Quotes around the string value (e.g., s="My Node") are NOT interpreted.
   * <p>
   * If the namespace prefix "ns=" is missing, namespace index 0 is assumed.
   *
   * @param s The string to parse.
   * @return The parsed OpcUaNodeId.
   * @throws IllegalArgumentException if the string is null, blank, or malformed.
   */
  public static OpcUaNodeId parse(String s) {
    return tryParse(s)
            .orElseThrow(() -> new IllegalArgumentException("Invalid NodeId string: '" + s + "'"));
  }

  /**
   * Tries to parse a standard OPC UA NodeId string representation.
   * Similar to {@link #parse(String)} but returns an {@link Optional} instead of throwing an exception
   * on invalid format.
   *
   * @param s The string to parse.
   * @return An Optional containing the parsed OpcUaNodeId, or an empty Optional if parsing fails.
   */
  public static Optional<OpcUaNodeId> tryParse(String s) {
    if (s == null || s.isBlank()) return Optional.empty();
    int ns = 0; // Default namespace
    String body = s.trim();

    // Extract namespace index if present (ns=...;)
    if (body.regionMatches(true, 0, "ns=", 0, 3)) { // Case-insensitive check
      // The first ';' ends the namespace. In "ns=2;s=a;b" the later ';' stays in the value, which
      // gives the string "a;b".
      int semi = body.indexOf(';');
      // This rejects a missing ';' (index -1) and an empty index such as "ns=;i=1".
      if (semi <= 3) return Optional.empty(); // Need at least ns=X;
      try {
        // Nothing inside the prefix is trimmed, so "ns= 1;i=5" fails. A sign such as "+1" parses,
        // and negatives are caught by the range check.
        final int parsedNs = Integer.parseInt(body.substring(3, semi));
        if (parsedNs < 0 || parsedNs > 0xFFFF) return Optional.empty(); // Range check UInt16
        ns = parsedNs;
      } catch (NumberFormatException ex) {
        return Optional.empty(); // Invalid namespace number
      }
      body = body.substring(semi + 1); // Get the part after ns=X;
    }

    // Check for identifier type specifier (e.g., i=, s=)
    if (body.length() < 2 || body.charAt(1) != '=') {
      return Optional.empty(); // Must have at least type and '='
    }

    // The letter is lowercased, so "I=84" and "S=x" parse too.
    char kind = Character.toLowerCase(body.charAt(0)); // Get type specifier ('i', 's', 'g', 'b')
    String val = body.substring(2); // Get the value part

    return switch (kind) {
      case 'i' -> { // Numeric
        try {
          long num = Long.parseLong(val);
          // Out-of-range text is rejected here rather than wrapped by fromNumeric's mask. For
          // example, "i=4294967296" gives an empty result.
          if (num < 0 || num > 0xFFFF_FFFFL) yield Optional.empty(); // Range check UInt32
          yield Optional.of(fromNumeric(ns, num));
        } catch (NumberFormatException e) {
          yield Optional.empty(); // Invalid number
        }
      }
      case 's' -> { // String
        // "s=" with nothing after it gives an empty string, which is a null NodeId.
        yield Optional.of(fromString(ns, val)); // Value is taken as is
      }
      case 'g' -> { // GUID
        String gtxt = val;
        // Remove optional enclosing braces
        if (gtxt.length() >= 2 && gtxt.charAt(0) == '{' && gtxt.charAt(gtxt.length() - 1) == '}') {
          gtxt = gtxt.substring(1, gtxt.length() - 1);
        }
        try {
          yield Optional.of(fromGuid(ns, UUID.fromString(gtxt)));
        } catch (IllegalArgumentException e) {
          yield Optional.empty(); // Invalid UUID format
        }
      }
      case 'b' -> { // Opaque (Base64)
        try {
          // The basic decoder throws IllegalArgumentException on URL-safe characters or
          // whitespace. "b=" decodes to an empty array, which is a null NodeId.
          byte[] bytes = Base64.getDecoder().decode(val);
          yield Optional.of(fromOpaque(ns, bytes));
        } catch (IllegalArgumentException iae) {
          yield Optional.empty(); // Invalid Base64
        }
      }
      default -> Optional.empty(); // Unknown type specifier
    };
  }

  // --- equals and hashCode ---

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OpcUaNodeId that)) return false;
    if (this.namespaceIndex != that.namespaceIndex) return false;
    // The type must match as well, so ns=0;i=0 never equals an empty-string id even though both
    // are null.
    if (this.idType != that.idType) return false;

    // Compare identifier based on its type
    if (this.idType == NodeIdType.OPAQUE) {
      // Use Arrays.equals for byte arrays
      return Arrays.equals((byte[]) this.identifier, (byte[]) that.identifier);
    } else {
      // Use Objects.equals for Long, String, UUID
      return Objects.equals(this.identifier, that.identifier);
    }
  }

  @Override
  public int hashCode() {
    int h = Objects.hash(namespaceIndex, idType);
    // This hash follows equals: array contents are hashed for OPAQUE ids, so ids that compare
    // equal hash alike in sets and maps.
    if (idType == NodeIdType.OPAQUE) {
      h = 31 * h + Arrays.hashCode((byte[]) identifier);
    } else {
      h = 31 * h + Objects.hashCode(identifier);
    }
    return h;
  }

  // --- Well-Known NodeIds (Namespace 0) ---

  /**
   * Contains constants for commonly used, well-known NodeIds within namespace 0 (OPC UA Standard).
   * <p>
   * These represent standard folders, server nodes, and reference types defined in the OPC UA specification.
   * </p>
   */
  public static final class Well {
    /**
     * This class is a holder for constants and is not instantiated.
     */
    private Well() {}

    // Folders
    /** The node from which the browse tree for all server resources can be browsed (ns=0;i=84). */
    public static final OpcUaNodeId ROOT_FOLDER = fromNumeric(0, 84L);
    /** The well-known node that is the browse starting point for all Object Nodes (ns=0;i=85). */
    public static final OpcUaNodeId OBJECTS_FOLDER = fromNumeric(0, 85L);
    /** The folder node in the Root folder (ns=0;i=86). Contains ObjectTypes, VariableTypes, ReferenceTypes, and DataTypes. */
    public static final OpcUaNodeId TYPES_FOLDER = fromNumeric(0, 86L);
    /** The folder node in the Root folder (ns=0;i=87). Contains all view nodes. */
    public static final OpcUaNodeId VIEWS_FOLDER = fromNumeric(0, 87L);

    // Server Object & Variables
    /** The Server node, containing all information about the server itself (ns=0;i=2253). */
    public static final OpcUaNodeId SERVER = fromNumeric(0, 2253L);
    /** Variable exposing the overall status of the server (ServerStatusDataType) (ns=0;i=2256). */
    public static final OpcUaNodeId SERVER_STATUS = fromNumeric(0, 2256L);
    /** Variable representing the current time on the server (ns=0;i=2258). */
    public static final OpcUaNodeId CURRENT_TIME = fromNumeric(0, 2258L);
    /** Variable representing the operational state of the server (ServerState Enumeration) (ns=0;i=2259). */
    public static final OpcUaNodeId SERVER_STATE = fromNumeric(0, 2259L);

    // Common Reference Types
    /** The ReferenceType that all other ReferenceTypes derive from (ns=0;i=31). */
    public static final OpcUaNodeId REFERENCES = fromNumeric(0, 31L);
    /** Abstract ReferenceType that subtypes References that can be used to form hierarchies (ns=0;i=33). */
    public static final OpcUaNodeId HIERARCHICAL_REFERENCES = fromNumeric(0, 33L);
    /** Concrete ReferenceType that organizes Nodes into a hierarchy (ns=0;i=35).*/
    public static final OpcUaNodeId ORGANIZES = fromNumeric(0, 35L);
    /** Concrete ReferenceType used by ObjectTypes, VariableTypes, and Objects for Components (ns=0;i=47). */
    public static final OpcUaNodeId HAS_COMPONENT = fromNumeric(0, 47L);
    /** Concrete ReferenceType used by ObjectTypes, VariableTypes, Objects, and Variables for Properties (ns=0;i=46). */
    public static final OpcUaNodeId HAS_PROPERTY = fromNumeric(0, 46L);
    /** Concrete ReferenceType used to associate an InstanceNode with its TypeDefinition Node (ns=0;i=40). */
    public static final OpcUaNodeId HAS_TYPE_DEFINITION = fromNumeric(0, 40L);
  }
}
