/*
 * Answers platform questions with fixed values: not a trial, feature on, not an emulator, id 0.
 * Only the platform name is read at run time.
 */
package unnamed;

/**
 * 包含各种平台相关信息
 */
public class PlatformFlags {
	/**
	 * 是否为Trial版本
	 */
	public static boolean isTrialBuild() {
		return false;
	}
	/**
	 * 是否启用该功能
	 */
	public static boolean isFeatureEnabled() {
		 return true;
	}
	/**
	 * 是否运行在Emulator上
	 */
	public static boolean isEmulator() {
		return false;
	}
	/**
	 * 获取平台名称
	 */
	public static String getPlatformName() {
		// Normalizes the microedition.platform property and falls back to J2ME if that throws.
		try {
			String platform = (System.getProperty("microedition.platform"));
			platform = AddressUtil.normalize(platform);
			return platform;
		} catch (Exception e) {
		}
		return "J2ME";
	}
	/**
	 * 获取手机平台编号 (0 = 未知平台; 编号表不在代码中)
	 */
	public static int getPlatformId() {
		return 0;
	}
}
