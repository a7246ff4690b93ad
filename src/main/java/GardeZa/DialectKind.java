package GardeZa;

/**
 * The kind of a parsed statement. UNPARSED marks a statement not parsed yet and UNKNOWN one whose
 * type has no kind of its own.
 */
public enum DialectKind {
    UNPARSED,
    UNKNOWN,
    SELECT,
    SELECTINTO,
    INSERT,
    UPDATE,
    UPSERT,
    DELETE,
    CREATE,
    DROP,
    ALTERTABLE,
    CACHE,
    CHECKCACHE,
    REPLICATE,
    KILL,
    GETDELETED,
    MEMORYQUERY,
    LOADMEMORYQUERY,
    QUERYCACHE,
    RESET,
    EXEC,
    CALL,
    SP,
    COMMIT,
    XML
}
