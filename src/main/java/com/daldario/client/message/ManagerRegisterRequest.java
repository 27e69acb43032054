/*
 * A CommonMessage holder for a register request that keeps the username and password as the plain
 * strings it is given and checks neither for null nor empty.
 */
package com.daldario.client.message;

import com.daldario.client.remoting.common.CommonMessage;

/**
 * 客户端注册请求对象，带用户名和密码
 */
public class ManagerRegisterRequest extends CommonMessage {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
