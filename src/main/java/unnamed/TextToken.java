package unnamed;

/**
 * A run of text: its buffer, start (the y of its first line), its colour and whether it is a link.
 */
final class TextToken {

    StringBuffer buffer;
    int start;
    int color;
    boolean isLink;

    TextToken(TextArea owner) {
    }
}
