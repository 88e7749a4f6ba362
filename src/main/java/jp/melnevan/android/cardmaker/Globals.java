/*
 * Application subclass that holds a name and a message in static fields, so every instance sees
 * the same values; constructing one resets both to empty strings.
 */
package jp.melnevan.android.cardmaker;

import android.app.Application;

public class Globals extends Application {

	static String Name;
	static String Message;
	static int MessageposX;

    private class Pos{
    	private int x;
    	private int y;
    }
    static int posY;

    public Globals(){
    	Name = new String("");
    	Message = new String("");
    }

    public void Globals(String _Name, String _Message){
    	Name = new String(_Name);
    	Message = new String(_Message);
    }

	public void SetName(String name){
		Name = name;
	}

	public void SetMessage(String message){
		Message = message;
	}

	public String GetName(){
		return Name;
	}
	public String GetMessage (){
		return Message;
	}
}
