package callback;

/** What the meme editor tells its activity. */
public interface DrawCallbacks {
    void onPencilColorChanged(int progress, int color);

    void onCountChanged(int count);
}
