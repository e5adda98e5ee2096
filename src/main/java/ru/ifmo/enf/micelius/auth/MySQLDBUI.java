/*
 * Stores users in a SQL table named users through one JDBC Connection supplied by the caller,
 * using prepared statements with bound parameters. Every SQLException from a statement is rethrown
 * as a UIException of INNER_ERROR type, while errors from closing statements and result sets are
 * ignored. Lookups go by login and updates by user_id.
 */
package ru.ifmo.enf.micelius.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.ifmo.enf.micelius.auth.base.UIException;
import ru.ifmo.enf.micelius.auth.base.UserInterface;

public class MySQLDBUI implements UserInterface {

    private final Connection con;

    public MySQLDBUI(Connection con) {
        this.con = con;

    }

    @Override
    public InnerUser addUser(String login, String name, String passHash, String passAdd) {
        if (checkUserExist(login)) {
            throw new UIException("Can't create new user: " + login, UIException.Type.ALREADY_EXISTS);
        }

        PreparedStatement ps = null;
        try {
            // user_id is not set here, so its value comes from the database.
            ps = con.prepareStatement("insert into users (user_login,user_name,user_passHash,user_passAdd) values (?, ?, ?, ?)");
            ps.setString(1, login);
            ps.setString(2, name);
            ps.setString(3, passHash);
            ps.setString(4, passAdd);
            ps.execute();
        } catch (SQLException e) {
            throw new UIException(e.getMessage(), UIException.Type.INNER_ERROR);
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException ignore) {}
        }

        // Reading the row back is what gives the returned user its id.
        return getUser(login);
    }

    public boolean checkUserExist(String login) {
        // Only ids above zero count, so the -1 from getId means absent.
        return getId(login) > 0;
    }

    private long getId(String login) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT user_id FROM users WHERE user_login=?");
            ps.setString(1, login);

            rs = ps.executeQuery();
            // Returns the first row's id; the loop never reaches a second row.
            while (rs.next()) {
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new UIException(e.getMessage(), UIException.Type.INNER_ERROR);
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException ignore) {}
        }
      return -1;
    }

    @Override
    public boolean updateUser(InnerUser user) {
        PreparedStatement ps = null;
        try {
            // The row is found by id, so login and name may both change.
            ps = con.prepareStatement("UPDATE users SET user_login=?, user_name=?, user_passHash=?, user_passAdd=? WHERE user_id=?");
            ps.setString(1, user.getLogin());
            ps.setString(2, user.getName());
            ps.setString(3, user.getPassHash());
            ps.setString(4, user.getPassAdd());
            ps.setLong(5, user.getId());
            ps.execute();
        } catch (SQLException e) {
            throw new UIException(e.getMessage(), UIException.Type.INNER_ERROR);
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException ignore) {}
        }
      // True whenever the statement ran without an exception, even if no row had that id.
      return true;
    }

    @Override
    public InnerUser getUser(String login) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT * FROM users WHERE user_login=?");
            ps.setString(1, login);

            rs = ps.executeQuery();
            long id = -1;
            // Columns 2 to 5 are read by position as login, name, pass hash and pass add, so the
            // table's column order must match, with user_id first.
            String [] str = new String[4];
            // If several rows share the login, the last one read wins.
            while (rs.next()) {
                id = rs.getLong(1);
                str[0] = rs.getString(2);
                str[1] = rs.getString(3);
                str[2] = rs.getString(4);
                str[3] = rs.getString(5);
            }

          // No row leaves id at -1, giving null.
          return id > 0 ? new InnerUser(id, str[0], str[1], str[2], str[3]): null;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new UIException(e.getMessage(), UIException.Type.INNER_ERROR);
        } finally {
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException ignore) {}
        }
    }
}
