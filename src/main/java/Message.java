/**
 * Holds a single message: its position, kind, timestamp and texts.
 */
public final class Message {

    public long timestamp;
    public int xPos;
    public int yPos;
    public byte kind;
    public String firstText = "";
    public String secondText = "";
    public byte secondTextId;
    public byte firstTextId;
    public byte textLang;

    /**
     * Each text is resolved through GameScreen.getText only when its id is zero or above; a
     * negative id leaves that text as the empty string. The ids and language are stored in the
     * fields before the lookups, which read them back from those fields.
     */
    public Message(GameScreen owner, int xPos, int yPos, byte kind, long timestamp, byte secondTextId, byte firstTextId, byte textLang) {
        this.secondTextId = secondTextId;
        this.firstTextId = firstTextId;
        this.textLang = textLang;
        this.timestamp = timestamp;
        this.xPos = xPos;
        this.yPos = yPos;
        if (this.firstTextId >= 0) {
            this.firstText = GameScreen.getText(owner, this.firstTextId, this.textLang);
        }
        this.kind = kind;
        if (this.secondTextId >= 0) {
            this.secondText = GameScreen.getText(owner, this.secondTextId, this.textLang);
        }
    }
}
