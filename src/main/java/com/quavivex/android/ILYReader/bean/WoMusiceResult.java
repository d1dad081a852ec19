/*
 * Result holders with public fields; the nested content result counts as success only when its
 * string code equals "000000".
 */
package com.quavivex.android.ILYReader.bean;

public class WoMusiceResult
{
    public int returnCode;
    public String returnMsg;
    public static class WoMusiceContentResult {
        public String returnCode;
        public String description;
        public boolean isSuccess(){
            return "000000".equals(returnCode);
        }
    }
}
