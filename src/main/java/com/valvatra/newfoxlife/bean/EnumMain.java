/*
 * Defines four main sections, each paired with a fixed integer code that toString returns as text
 * and that analyzeIntToMainType maps back to its constant.
 */
package com.valvatra.newfoxlife.bean;

public enum EnumMain {
	
	LIFEMAIN(1),
	DIRBSMAIN(2),
	MESSAGEMAIN(3),
	MINEMAIN(4);
	
	
	private int nCode;   
	     
    private EnumMain( int _nCode) {   
        this.nCode = _nCode;   
    }   
    
	/**
	 * Returns the numeric code rather than the constant name, e.g. "3" for MESSAGEMAIN.
	 */
	@Override
	public String toString() {
		return String.valueOf(this.nCode);
	}
    
    public int getType() {
    	return this.nCode;
    }
    
	/**
	 * 根据MessageType类型的字段，解析成相应的消息类型
	 */
	public static EnumMain analyzeIntToMainType(int type) {
		// Codes outside 1 to 4 match no case, so the method returns null and callers must check
		// for it.
		EnumMain msgType = null;
		switch(type){
		case 1:
			msgType = EnumMain.LIFEMAIN;
			break;
		case 2:
			msgType = EnumMain.DIRBSMAIN;
			break;
		case 3:
			msgType = EnumMain.MESSAGEMAIN;
			break;
		case 4:
			msgType = EnumMain.MINEMAIN;
			break;
		}
		return msgType;
	}
}
