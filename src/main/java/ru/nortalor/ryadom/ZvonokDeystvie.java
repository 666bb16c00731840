package ru.nortalor.ryadom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Принимаем нажатие кнопок уведомления «Звонит…».
 *   OTVETIT — ответить на звонок и начать разговор.
 *   OTKLONIT — отклонить звонок, родителю «не может сейчас говорить».
 */
public class ZvonokDeystvie extends BroadcastReceiver {

    /**
     * These must match the actions set on the notification buttons in Zvonok.
     */
    public static final String OTVETIT  = "ru.nortalor.ryadom.ZVONOK_OTVETIT";
    public static final String OTKLONIT = "ru.nortalor.ryadom.ZVONOK_OTKLONIT";

    @Override
    public void onReceive(Context ctx, Intent in) {
        String a = in == null ? null : in.getAction();
        // The notification carries no name, so a fixed one is passed. A null intent or an unknown
        // action is ignored.
        if (OTVETIT.equals(a)) Zvonok.otvetit(ctx, "Родители");
        else if (OTKLONIT.equals(a)) Zvonok.otklonit(ctx);
    }
}
