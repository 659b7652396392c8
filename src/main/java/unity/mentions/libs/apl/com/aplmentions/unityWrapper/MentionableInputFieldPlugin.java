/*
 * Bridges a Unity object and the native mentions dialog. The constructor builds a
 * MentionableInputField on the Unity activity's UI thread, and the dialog calls back into
 * OnMessageChanged, SendMessage and Close. Each callback is forwarded through UnitySendMessage to
 * the Unity object named at construction. Message text and mentions travel as JSON of the form
 * {"message": text, "mentions": {publicId: name}}. Closing dismisses the dialog on the UI thread
 * and sets the activity and field references to null, so nothing that uses them may run after a
 * close.
 */
package unity.mentions.libs.apl.com.aplmentions.unityWrapper;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.bravadex.mentions.Mentionable;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unity.mentions.libs.apl.com.aplmentions.utils.MentionableInputField;

public class MentionableInputFieldPlugin
{
    private MentionableInputField inputField;
    private Activity unityActivity;
    private String unityPluginObjectName;

    public MentionableInputFieldPlugin(String unityObjectName,HashMap<String,String> users, HashMap<String,String> config)
    {
        unityPluginObjectName = unityObjectName;
        // The activity is taken from UnityPlayer at construction time; every later UI call is
        // posted to it.
        unityActivity = UnityPlayer.currentActivity;

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog must be created on the UI thread; users and config are passed through
                // to it unchanged.
                inputField = new MentionableInputField(unityActivity,MentionableInputFieldPlugin.this,users,config);

                inputField.GetEscapeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The escape button counts as a cancel, so Unity receives OnCanceled.
                        Close(true);
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI thread because dismissing a dialog touches views. The references are set to
     * null only after the dismiss.
     */
    private void Close()
    {
        Log.i("APLMention", "MentionableInputFieldPlugin Close.");
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputField.removeMentionableInputFieldView();
                unityActivity = null;
                inputField = null;
            }
        });
    }

    /**
     * A null list gives an empty object. Keys are public ids, so when two mentions share an id the
     * later name replaces the earlier one. On a JSON error the error is logged and the entries
     * added so far are returned.
     */
    private JSONObject ProcessMentions(List<Mentionable> mentions)
    {
        JSONObject jsonMentions = new JSONObject();
        try
        {
            if(mentions != null)
            {
                for (Mentionable mention : mentions)
                {
                    jsonMentions.put(mention.getMentionPublicId(),mention.getMentionName());
                }
            }
        }
        catch (JSONException e)
        {
            Log.e("APLMention","Couldnt serialize json at ProcessMentions: " + e);
        }
        return jsonMentions;
    }

    private void SendUnityMessage(String inMethod)
    {
        // Methods without data receive an empty string as their payload.
        UnityPlayer.UnitySendMessage(unityPluginObjectName, inMethod, "");
    }

    private void SendUnityMessage(String inMethod,JSONObject inParams)
    {
        UnityPlayer.UnitySendMessage(unityPluginObjectName, inMethod, inParams.toString());
    }

    /**
     * Cancel true tells Unity OnCanceled before the dialog closes; false closes without any
     * message.
     */
    public void Close(boolean cancel)
    {
        if(cancel)
            SendUnityMessage("OnCanceled");

        Close();
    }

    /**
     * Called on every text change. If serialization fails, whatever fields were set are still
     * sent.
     */
    public void OnMessageChanged(String inText, List<Mentionable> mentions)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("message",inText);
            json.put("mentions", ProcessMentions(mentions));
        }
        catch (JSONException e)
        {
            Log.e("APLMention","Couldnt serialize json at OnMessageChanged: " + e);
        }
        SendUnityMessage("OnMessageChanged",json);
    }

    public void SendMessage(String inText, List<Mentionable> mentions)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("message",inText);
            json.put("mentions", ProcessMentions(mentions));
        }
        catch (JSONException e)
        {
            Log.e("APLMention","Couldnt serialize json at SendMessage: " + e);
        }
        // Unity receives OnMessageSent before the close, and the close passes false, so no
        // OnCanceled follows.
        SendUnityMessage("OnMessageSent",json);
        Close(false);
    }
}
