package ai.zid.tv;

/** PLACEHOLDER (issue 5): JSON quote and parse; not written yet. */
final class Json {
    static String quote(String s) { throw new UnsupportedOperationException("Json: issue 5"); }
    static Object parse(String s) { throw new UnsupportedOperationException("Json: issue 5"); }
}
