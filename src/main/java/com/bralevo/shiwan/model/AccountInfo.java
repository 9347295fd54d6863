package com.bralevo.shiwan.model;

/**
 * One row of the apprentice rank: avatar url, name and apprentice count.
 */
public class AccountInfo {
    public String avatarUrl;
    public String name;
    public int apprenticeCount;
}
