package com.pelranor.push;

/**
 * One message from the push server. On the wire it is one line of five tab-separated fields:
 * caption, text, url, message for the game, and 1 when the sound is forced (else only lights).
 */
public class DelayPushMsg {
    public String strCaption;
    public String strInfo;
    public String strIniURL;
    public String strMsgInfo;
    public boolean bForceSound;

    /** The message a line spells, or null when the line has too few fields. */
    public static DelayPushMsg Parse(String line) {
        String[] fields = line.split("\t", -1);
        if (fields.length < 5) return null;
        DelayPushMsg msg = new DelayPushMsg();
        msg.strCaption = fields[0];
        msg.strInfo = fields[1];
        msg.strIniURL = fields[2];
        msg.strMsgInfo = fields[3];
        msg.bForceSound = fields[4].trim().equals("1");
        return msg;
    }
}
