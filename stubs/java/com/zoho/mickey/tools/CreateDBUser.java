/*
 * Stand-in for the server framework's tool that creates the application's database user.
 */
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

public interface CreateDBUser {
    void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String userType) throws Exception;
}
