/*
 * AppCompat activity that only inflates the activity_mentions layout when it is created; the
 * plugin class, not this activity, builds the dialog-based input field.
 */
package unity.mentions.libs.apl.com.aplmentions.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import unity.mentions.libs.apl.com.aplmentions.R;
import unity.mentions.libs.apl.com.aplmentions.utils.MentionableInputField;

public class Mentions extends AppCompatActivity {

    private MentionableInputField inputField;

    public void initMentionableInputField(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mentions);
    }



}
