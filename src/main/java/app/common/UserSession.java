/*
 * Holds the current user's name, token and mobile in one static instance. getInstance creates that
 * instance lazily, newInstance always replaces it, and clear empties it.
 */
package app.common;

public class UserSession {
    private static UserSession instance;
    private String mobile, name, token;

    public static UserSession newInstance(){
        if(instance!=null)
            instance = null;

        instance = new UserSession();
        return instance;

    }

    public static UserSession getInstance(){
        if(instance == null)
            instance = new UserSession();

        return instance;
    }

    /**
     * Clears the static reference, so the next getInstance builds a fresh object. It also blanks
     * this object's fields, so any caller still holding it sees nulls.
     */
    public void clear(){
        if(instance!=null)
            instance=null;

        this.name = null;
        this.mobile = null;
        this.token = null;
    }

    public String getToken(){
        return token;
    }

    public String getMobile(){
        return mobile;
    }


    public String getName(){
        return name;
    }

    /**
     * A null mobile reports false; only a non-null empty string counts as empty.
     */
    public boolean isMobileEmpty(){
        if(mobile!=null)
            return this.mobile.isEmpty();
        return false;
    }

    public void setValues(String name, String token, String mobile){
        this.name = name;
        this.token = token;
        this.mobile = mobile;
    }

}
