/*
 * Runs as an IntentService that answers the interface-command action by broadcasting a reply under
 * the service-command action, with a fixed text in the extra.string extra; other actions are
 * ignored and no state is kept.
 */
package com.cyderix.obd;

import android.app.IntentService;
import android.content.Intent;

public class CommandService extends IntentService {

	private final String ACTION_MOTORDATA_INTERFACE_COMMAND = "com.cyderix.interface.command";
	private final String ACTION_MOTORDATA_SERVICE_COMMAND = "com.cyderix.service.command";
	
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
		
		if(ACTION_MOTORDATA_INTERFACE_COMMAND.equals(action))
		{
			Intent answerIntent = new Intent(ACTION_MOTORDATA_SERVICE_COMMAND);

			answerIntent.putExtra(EXTRA_STRING, "Проверка CommandService");
			
			// The broadcast names no target, so every receiver registered for the service-command
			// action gets it.
			sendBroadcast(answerIntent);
		}
	}	
}
