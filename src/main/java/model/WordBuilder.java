package model;

/** One text of a meme with its place on the 301 x 265 reference grid, as "text[x,y]". */
public class WordBuilder {
    private String text = "";
    private int x;
    private int y;

    public void setText(String text) {
        this.text = text;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String build() {
        return text + "[" + x + "," + y + "]";
    }
}
