package ai.zid.tv;

/** PLACEHOLDER (issue 3): the default home apps; not written yet. */
final class Apps {
    static final String[] LIST = {};
}
