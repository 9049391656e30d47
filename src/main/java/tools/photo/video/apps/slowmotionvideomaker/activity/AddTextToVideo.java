package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.graphics.Typeface;
import android.widget.EditText;

public class AddTextToVideo extends BaseActivity {
    public static EditText etName;
    public static int textcolor;
    public static Typeface defaultFont;
    public static String font_Name_check;
}
