/*
 * Plain user profile holder with public fields only; userId defaults to 0.
 */
package com.app.devlib.models;

/**
 * 用户信息
 */
public class AccountBean {
    public int userId;
    public String userName;
    public String nickName;
    public String email;
    public String phonenumber;
    public String sex;
    public String avatar;
}
