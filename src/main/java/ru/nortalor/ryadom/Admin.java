package ru.nortalor.ryadom;

import android.app.admin.DeviceAdminReceiver;

/**
 * Администратор устройства: нужен только для блокировки экрана
 * после сообщения с «заблокировать» (Soobshenie.zablokirovat). Политика — res/xml/admin.xml.
 */
public class Admin extends DeviceAdminReceiver {
}
