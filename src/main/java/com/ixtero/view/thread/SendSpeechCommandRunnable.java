/*
 * Turns one parsed speech command into device messages. For each operation with a usable dvid and
 * value, it sends a PostMessage addressed to the command's device through MessageManager and tags
 * it with the operation's position. If there is no command, no device or no operations, it reports
 * a parse failure to the handler instead.
 */
package com.ixtero.view.thread;

import android.os.Handler;
import android.util.Log;

import com.garrevan.lib.domain.SpeechCommand;
import com.garrevan.lib.message.PostMessage;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.ID;

import java.util.List;

/**
 * 通过host消息机制，发送命令给主控
 */
public class SendSpeechCommandRunnable implements Runnable {
    private static final String TAG = SpeechParseRunnable.class.getSimpleName();
    private Handler handler;
    private SpeechCommand command;

    public SendSpeechCommandRunnable(Handler handler, SpeechCommand command) {
        this.handler = handler;
        this.command = command;
    }

    public SpeechCommand getCommand() {
        return command;
    }

    @Override
    public void run() {
    	
        // This is set as soon as the list is non-empty. A command whose operations are all skipped
        // sends nothing and still reports no failure.
        boolean hasOperation = false;

        if (command != null && command.getDevice() != null) {
       
            List<SpeechCommand.Operation> commandOperations = command.getOperations();

            if (!commandOperations.isEmpty()) {
                hasOperation = true;
            }

            for (int i = 0; i < commandOperations.size(); i ++) {
            	// skip operations without a valid dvid or value
            	if (commandOperations.get(i).getDvid()==Integer.MIN_VALUE || commandOperations.get(i).getValue()==null) {
            		continue;
            	}
            	PostMessage msg = new PostMessage(command.getDevice().getId());
            	Log.d(TAG, "发送post message,命令顺序:dvid=" + commandOperations.get(i).getDvid() + ",value=" + commandOperations.get(i).getValue() + ",order=" + i);
            	// The loop index records the order and counts skipped entries too. With operations
            	// [valid, skipped, valid], the sent orders are 0 and 2.
            	msg.setVoiceControl(i);
            	msg.setDvid(String.valueOf(commandOperations.get(i).getDvid()));
                msg.setValue(String.valueOf(commandOperations.get(i).getValue()));
                MessageManager.instance().sendMsg(msg);
            }
           
           
        }    
        
        if (!hasOperation) {
            // 没有可发送的命令
            handler.obtainMessage(ID.SPEECH_CONTROL_PARSE_FAIL).sendToTarget();
        }
    }
}
