/*
 * Handles each pushed text message in a fixed order. It parses the JSON content into a message
 * bean, then overwrites its state, user id and creation time with local values. It inserts the
 * bean through the message DAO and only then sends the NEW_MESSAGE broadcast.
 */
package com.quavivex.android.ILYReader.receiver;

import android.content.Context;
import android.content.Intent;

import com.quavivex.android.ILYReader.bean.MyMessageBean;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.JsonBean;
import bookmark.UserMessageDao;
import user.AccountManager;

/**
 * 信鸽推送的消息：存为当前用户的未读消息，并通知主界面刷新红点
 */
public class MessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        MyMessageBean bean = JsonBean.parseObject(message.getContent(), MyMessageBean.class);
        // The state is forced to 0 whatever the payload carried.
        bean.state = 0;
        bean.userId = AccountManager.getInstance().getSavedUserId();
        // The creation time is the moment of receipt, in 24-hour form, using the device's default
        // time zone and locale.
        bean.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        UserMessageDao.getInstance(context).insert(bean);
        context.sendBroadcast(new Intent("NEW_MESSAGE"));
    }
}
