package unnamed;

/**
 * A span of a buffer from start to end, with a done flag.
 */
final class TextToken {

    StringBuffer buffer;
    int start;
    int end;
    boolean done;

    TextToken(TextArea owner) {
    }
}
