package unnamed;

public class AttachmentItem {

    public String name;       // 文件名
    public long size;         // 文件大小
    public String uri;        // 服务器上的附件标识
    public long offset;       // 已传输的字节数（续传位置）
    public String path;       // 本地文件路径
    public byte flags;        // 状态：2 = 已完成，位 4 = 本地新文件（待上传）
    public boolean preview;   // 服务器是否提供在线预览
    public String contentId;
    public String mimeType;

    public AttachmentItem() {
    }
}
