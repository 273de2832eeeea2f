/*
 * Answers each interface command intent by broadcasting a fixed test string back under the service
 * command action. Intents with any other action get no reply. Intents are handled one at a time on
 * the IntentService worker thread.
 */
package com.cyderix.hybrid;

import android.app.IntentService;
import android.content.Intent;

//Данный сервис, предположительно, отвечает за выполнение команд, передаваемых в сервис.

public class CommandService extends IntentService {
    private final String ACTION_MOTORDATA_INTERFACE_COMMAND = "com.motordatahybrid.interface.command";
    private final String ACTION_MOTORDATA_SERVICE_COMMAND = "com.motordatahybrid.service.command";
    private final String EXTRA_STRING = "extra.string";

    public CommandService() {
        super("Command");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Calling equals on the constant means a null action simply fails the test instead of
        // throwing.
        if(ACTION_MOTORDATA_INTERFACE_COMMAND.equals(action)) {
            Intent answerIntent = new Intent(ACTION_MOTORDATA_SERVICE_COMMAND);
            answerIntent.putExtra(EXTRA_STRING, "Проверка CommandService");
            sendBroadcast(answerIntent);
        }
    }


}
