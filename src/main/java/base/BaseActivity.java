package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app's AppCompat activities.
 */
public class BaseActivity extends AppCompatActivity {
}
