package cn.telvotec.enums;

/**
 * 角色
 * 
 * 
 */
public enum Role {
	/**
	 * 普通用户
	 */
	TEID_ROLE_USER(1),

	/**
	 * 管理员
	 */
	TEID_ROLE_ADMIN(0);

	/**
	 * 将常量值转换到枚举数组
	 * 
	 * @return
	 */
	public static Role[] copyValues() {
		return values().clone();
	}

	/**
	 * 私有构造函数
	 * 
	 * @param value
	 */
	private Role(int value) {

	}

}
