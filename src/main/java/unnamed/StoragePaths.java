package unnamed;

import com.netease.rpmms.SettingsStore;

public class StoragePaths {
	private static StoragePaths instance;

	public static StoragePaths getInstance() {
		if (null == instance) {
			instance = new StoragePaths();
		}
		return instance;
	}

	public String getRootPath() {
		if (FileHandle.hasMemoryCard()) {
			return FileHandle.findSdCardRoot();
		} else {
			String cacheRoot = FileHandle.getCacheRoot();
			if (null != cacheRoot) {
				return cacheRoot;
			} else {
				return "rms:///";
			}
		}
	}

	public String getPhotoDir() {
		// Without an active user id there is no per-user directory, so null is returned.
		String userId = SettingsStore.activeStore.mailId;

		if (null == userId || 0 == userId.length()) {
			return null;
		}

		if (null == SettingsStore.photoPath
				|| 0 == SettingsStore.photoPath.length()) {
			String photoRoot = getRootPath();

			if (photoRoot.equals("rms:///")) {
				SettingsStore.photoPath = photoRoot;
			} else {
				SettingsStore.photoPath = new StringBuffer().append("file:///")
						.append(photoRoot).toString();
			}
		}

		StringBuffer buff = new StringBuffer();

		buff.append(SettingsStore.photoPath);
		buff.append("rpmms");
		buff.append("/");
		buff.append(userId);
		buff.append("/");
		buff.append("photo/");

		return buff.toString();
	}

	public String getAttachPreviewDir() {
		String userId = SettingsStore.activeStore.mailId;

		if (null == userId || 0 == userId.length()) {
			return null;
		}

		if (null == SettingsStore.attachPreviewPath
				|| 0 == SettingsStore.attachPreviewPath.length()) {
			String photoRoot = getRootPath();

			if (photoRoot.equals("rms:///")) {
				SettingsStore.attachPreviewPath = photoRoot;
			} else {
				SettingsStore.attachPreviewPath = new StringBuffer().append(
						"file:///").append(photoRoot).toString();
			}
		}

		StringBuffer buff = new StringBuffer();

		buff.append(SettingsStore.attachPreviewPath);
		buff.append("rpmms");
		buff.append("/");
		buff.append(userId);
		buff.append("/");
		buff.append("attachPreview/");

		return buff.toString();
	}

	public String getDbPath(String rootPath) {
		String path = null;

		StringBuffer buff = new StringBuffer();

		if (rootPath.startsWith("rms:///")) {
			buff.append(rootPath);
			buff.append(SettingsStore.activeStore.mailId);
			buff.append("_");
			buff.append("rpmms.dbs");

		} else {
			if(!rootPath.startsWith("file:")){
				buff.append("file:///");
			}
			buff.append(rootPath);
			buff.append("rpmms");
			buff.append("/");
			buff.append(SettingsStore.activeStore.mailId);
			buff.append("/");
			buff.append("rpmms.dbs");

		}

		path = buff.toString();
		return path;
	}

}
