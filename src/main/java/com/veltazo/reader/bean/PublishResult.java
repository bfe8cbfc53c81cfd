/*
 * Success flag plus error text that starts empty rather than null.
 */
package com.veltazo.reader.bean;

public class PublishResult 
{
    public boolean success;
    public String errorlog="";
}
