package callback;

/** What the meme editor's colour picker tells its activity: the picker's listener. */
public interface DrawCallbacks extends com.jaredrummler.android.colorpicker.ColorPickerDialogListener {
}
