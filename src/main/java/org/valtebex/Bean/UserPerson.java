/*
 * Holds six profile values for a user, all kept as strings, including integral, dotlike and
 * flowers. Any counts therefore arrive unparsed, and callers must convert them before doing
 * arithmetic. The fields are private and reached only through the getter and setter pairs, which
 * store and return values unchanged with no validation.
 */
package org.valtebex.Bean;

public class UserPerson {
	

    private String nickname;
    private String sex;
    private String user_logoy;
    private String integral;
    private String dotlike;
    private String flowers;

    /**
     * Lists every field in declaration order, each wrapped in single quotes, so a null field
     * appears as 'null' and an empty one as ''.
     */
    @Override
    public String toString() {
        return "UserPerson{" +
                "nickname='" + nickname + '\'' +
                ", sex='" + sex + '\'' +
                ", user_logoy='" + user_logoy + '\'' +
                ", integral='" + integral + '\'' +
                ", dotlike='" + dotlike + '\'' +
                ", flowers='" + flowers + '\'' +
                '}';
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUser_logoy() {
        return user_logoy;
    }

    public void setUser_logoy(String user_logoy) {
        this.user_logoy = user_logoy;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getDotlike() {
        return dotlike;
    }

    public void setDotlike(String dotlike) {
        this.dotlike = dotlike;
    }

    public String getFlowers() {
        return flowers;
    }

    public void setFlowers(String flowers) {
        this.flowers = flowers;
    }
}
