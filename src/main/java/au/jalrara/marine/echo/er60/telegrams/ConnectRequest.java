/*
 * Builds the login telegram: a header, then "Name:<user>;Password:<password>" text, in a
 * zero-padded 1028-byte buffer. The setters change user and password before getPacketData is
 * called.
 */
package au.jalrara.marine.echo.er60.telegrams;

public class ConnectRequest implements CommandTelegram {

    protected String user_ = "Simrad";
    protected String password_ = "";

    @Override
    public byte[] getPacketData() {

        byte[] retval = new byte[1028];
        byte[] bs = new byte[]{'C', 'O', 'N', 0};

        System.arraycopy(bs, 0, retval, 0, 4);
        String info = "Name:" + user_ + ";Password:" + password_;
        // getBytes uses the platform default charset, and text over 1024 bytes makes the arraycopy
        // below throw IndexOutOfBoundsException.
        byte[] retinfo = info.getBytes();
        System.arraycopy(retinfo, 0, retval, 4, retinfo.length);
        for (int i = 4 + retinfo.length; i < retval.length; i++) {
            retval[i] = 0;
        }

        return retval;
    }

    /**
     * @return Returns the user.
     */
    public String getUser() {
        return user_;
    }

    /**
     * @param user The user to set.
     */
    public void setUser(String user) {
        user_ = user;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password_;
    }

    /**
     * @param password The password to set.
     */
    public void setPassword(String password) {
        password_ = password;
    }
}
