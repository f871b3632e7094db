package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class QuotedPrintableCodec {

    private static QuotedPrintableCodec instance;
    
    public static QuotedPrintableCodec getInstance() {
        if (instance == null) {
            instance = new QuotedPrintableCodec();
        }
        return instance;
    }
	
	/**
	 * Printable ASCII 33..126, except '=' and '_', passes through; newline and space stay literal.
	 * '=' becomes =3D, and anything else becomes UTF-8 bytes written as upper-case =XX. A
	 * surrogate pair is encoded together as one 4-byte sequence. For example, a tab gives =09 and
	 * é gives =C3=A9.
	 */
	public String encode(String s) {
		char []srcc = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int x= 0; x<srcc.length; x++) {
			if ((srcc[x]>= 33) && (srcc[x]<= 126) && (srcc[x]!= 61) && (srcc[x]!= '_') && (srcc[x]!= '\n')) {
				sb.append(srcc[x]);
			} else if (srcc[x]== '=') {
				sb.append("=3D");
			} else if (srcc[x]== '\n') {
				sb.append("\n");
			} else if (srcc[x]== ' ') {
				sb.append(" ");
			} else {
				StringBuffer sbb = new StringBuffer();
				sbb.append(srcc[x]);
				if ((srcc[x]>= 0xD800) && (srcc[x]<= 0xDBFF) && (x+ 1< srcc.length) && (srcc[x+ 1]>= 0xDC00) && (srcc[x+ 1]<= 0xDFFF)) {
					sbb.append(srcc[++x]);
				}
				String ss = sbb.toString();
				byte []a = null;
				try {
					a = ss.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {}
				if (a.length>0) {
					for (int i = 0; i<a.length; i++) {
						char c1 = ' ';
						// bytes are negative, so the hex string is "ffffffXX"
						String s1 = String.valueOf(Integer.toHexString((a[i] & 0xff) | 0xffffff00));
						if ((s1.charAt(6)>= 'a') && (s1.charAt(6)<= 'z')) {
							c1 = (char)(s1.charAt(6)- 'a'+ 'A');
						} else {
							c1 = s1.charAt(6);
						}
						char c2 = ' ';
						if ((s1.charAt(7)>= 'a') && (s1.charAt(7)<= 'z')) {
							c2 = (char)(s1.charAt(7)- 'a'+ 'A');
						} else {
							c2 = s1.charAt(7);
						}
						StringBuffer sb1 = new StringBuffer();
						sb1.append("=").append(c1).append(c2);
						sb.append(sb1.toString());
					}
				} else {
					sb.append(" ");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * null gives "". '_' becomes a space, and each =XX becomes one byte; the bytes are then
	 * decoded as UTF-8. A pair that is not hex drops both chars, a trailing "=" or "=X" is
	 * dropped, and any other exception returns "".
	 */
	public String decode(String str) {

		if (str==null){
			return "";
		}
		try{
			StringBuffer realStr = new StringBuffer(str);
			
			for (int i = 0; i < realStr.length(); i++) {
				if ( (int)realStr.charAt(i) == 10 && i > 0 ){//取得换行符
					if ( (char)realStr.charAt(i-1) == '=' ) {//判断是软换行还是硬换行
						realStr.deleteCharAt(i-1);//软换行删除前一个‘=’
					}
				}
			}
			byte[] a = realStr.toString().getBytes("UTF-8");
			for (int i=0; i<a.length; i++) {//对quoted-printable中的“_”处理
				byte t = a[i];
				if ( (char)t == '_' ) {
					a[i] = (byte) 32;
				}
				else {
					a[i] = t;
				}
			}
			if (a == null) {
				return "";
			}
			ByteArrayOutputStream pw = new ByteArrayOutputStream();
			
			for (int i = 0; i < a.length; i++) {
				byte c = a[i];
				if (c != 61) {//“=”的ACSII码
					// Only the low 8 bits are written, so non-ASCII bytes reach the UTF-8 decode
					// unchanged.
					pw.write((char)c);
				} else {
					try {
						i++;
						byte c1e= a[i];//取=后一个byte
						i++;
						byte c2e= a[i];//取=后再后一个byte
						int l1 = Character.digit((char) c1e, 16); 
						int l2 = Character.digit((char) c2e, 16);
						if ((l1 != -1) && (l2 != -1)) {
							pw.write((char)((l1 << 4) + l2));//正确的转化为字符
						}
					}
					catch (ArrayIndexOutOfBoundsException e) {}
				}
			}
			return new String(pw.toByteArray(),"UTF-8");
		}catch(Exception e){
			return "";
		}
	}	
		
}
