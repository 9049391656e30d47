package tools.photo.video.apps.slowmotionvideomaker.activity;

public class FilterActivity extends BaseActivity {
}
