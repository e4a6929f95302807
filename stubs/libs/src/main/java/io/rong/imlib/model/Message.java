package io.rong.imlib.model;

// Stand-in for Rong IM's io.rong.imlib.model.Message (Rong IM can't be had). The app only names it as
// an event type (PVMessage.onEventMainThread(Message)); the stand-ins post no such events.

public class Message {
}
