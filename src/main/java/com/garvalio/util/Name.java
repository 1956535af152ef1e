/*
 * Names keys used for preferences, intent extras and similar maps. The type implements
 * CharSequence so a constant can be passed where text is expected. Because this enum does not
 * override toString, each constant reads as its own name; Name.debug, for example, reads as
 * "debug". Constants such as widht are separate keys from width.
 */
package com.garvalio.util;

public enum Name implements CharSequence {
    UserInfo
    ,action
    ,url
    ,type
    ,extras
    ,name
    ,email,id,photo,path,content,codePage
    ,zipName,filename,title
    ,text
    ,data,list,map,password
    ,reminds,message,projectId,itemId,desc,value,time,fromTime,toTime,dateOn,remindOn,lastAlarm
    ,setTime,SharedPerf,Setting,service,debug,index,lastRemindTime

    ,subject, files,appPackageName

    ,isHTML
    ,pasteMessage
    ,phoneNumber
    ,to
    ,cc
    ,bcc
    ,image, packages, number, packageName, label, iconPath

    ,source, target, quality, width, height, force

    ,rc
    ,x,y,widht

    ,version, verName

    ,autoBackup
    ,write
    ,sync
    ,test
    ,appFolder
    ,progress
    ,parent
    ;

    /**
     * All three CharSequence methods delegate to the constant's toString.
     */
    @Override
    public int length() {
        return this.toString().length();
    }

    @Override
    public char charAt(int index) {
        return this.toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return this.toString().subSequence(start, end);
    }
}
