/*
 * Converts contacts between vCard or CSV files and Attribute records. The write methods build text
 * in the shared buffer field, write it through FileHandle and return 0 or -1. readContacts picks
 * readVCard or readCsv by file extension. Each reader first collects raw lines through
 * readVCardLines or readCsvLines, which pull bytes with readLine. Names read back are normalized
 * through the NameMatcher in store, so release must be the last call: it sets store to null, and
 * readVCard and readCsv then dereference it.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

//File Format Utility类 包括 vCard,csv
public class ContactFormat{	
	NameMatcher store = NameMatcher.getInstance();
	/**
	 * Reused across writes; each write method empties it, or recreates it when it is null, before
	 * building its text.
	 */
	StringBuffer buffer = new StringBuffer();//用字符串生成缓冲区
	protected ContactFormat()
	{
	}
	public static ContactFormat create()
	{
		return new ContactFormat();
	}
	/**
	 * The write methods recreate a null buffer, but readVCard and readCsv call store.normalize, so
	 * they must not run after this.
	 */
	public void release()
	{
		store.reset();
		store = null;
		buffer = null;
	}
	/**
	 * 取得联系人手机信息与邮件信息后将该联系人输出到vCardname.vcf文件
	 */
	public int writeVCard(Vector emails, Vector phones, String name, String dir)
	{
		// A null name falls back to a settings string, which then also becomes the file name.
		if(name==null)
		{
			name = SettingsStore.getString(207);
		}
		//生成缓冲区
		if(buffer==null)
		{
			buffer = new StringBuffer();
		}
		else
		{
			buffer.setLength(0);
		}
		// Emits a vCard 2.1 record: one EMAIL line per element of emails, one TEL line per element
		// of phones, then the quoted-printable name, each line ended by CRLF.
		buffer.append("BEGIN:VCARD").append("\r\n");  //vcard type
		buffer.append("VERSION:2.1").append("\r\n");
		// 邮箱
		if(emails!=null && emails.size()>0)
		{
			for(int i=0; i<emails.size(); ++i)
			{
				buffer.append("EMAIL:").append((String)emails.elementAt(i)).append("\r\n");
			}
		}
		// 电话
		if(phones!=null && phones.size()>0)
		{
			for(int i=0; i<phones.size(); ++i)
			{
				buffer.append("TEL:").append((String)phones.elementAt(i)).append("\r\n");
			}
		}
		// 姓名
		buffer.append("N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
		buffer.append(QuotedPrintableCodec.getInstance().encode(name));
		buffer.append("\r\n");
	
		buffer.append("END:VCARD").append("\r\n");
		
		try
		{
			// 文件名
			name = dir + name + ".vcf";
			//
			FileHandle file = FileHandle.openFile(name, false);
			// dir is prefixed as given, so it must already end with a separator; for example dir
			// /e/ and name Li give /e/Li.vcf.
			file.createFile(false);
			// Encoded as UTF-8 to match the CHARSET=UTF-8 declared on the N line.
			byte[] bytes = buffer.toString().getBytes("UTF-8");
			//
			OutputStream out = file.openOutputStream();
			out.write(bytes);
			out.close();
			out = null;
			file.close();
			file = null;
			
			// Buffers that reached 5120 characters or more are dropped so their memory can be
			// reclaimed; smaller ones are kept for the next write.
			if(buffer.length()>=5120){
				buffer = null;
			}else{
				buffer.setLength(0);
			}
			return 0;
		}
		catch(Exception e)
		{
		}
		// Any exception from opening, creating or writing the file yields -1.
		return -1;
	}
	
	
	
	/**
	 * emails and phones hold one String[] per contact and names one String, all matched by index;
	 * mismatched sizes return -1 before any file is touched.
	 */
	public int writeCsv(Vector emails,Vector phones,Vector names,
			String name)
	{
		if(buffer==null)
		{
			buffer = new StringBuffer();
		}
		else
		{
			buffer.setLength(0);
		}
		
		if(emails.size()!=phones.size() || phones.size()!=names.size())
		{
			return -1;
		}
		// 标题行
		buffer.append("last name").append(",")
			.append("mobile phone").append(",")
			.append("e-mail address").append("\r\n");
		// 其他行
		int c = emails.size();
		// The header row above is the exact text readCsvLines looks for, so files written here
		// read back only while both stay identical.
		for(int i=0; i<c; ++i)
		{
			appendCsvRow((String[])emails.elementAt(i),
				(String[])phones.elementAt(i),
				(String)names.elementAt(i),
				buffer);
		}
		try
		{
			FileHandle file = FileHandle.openFile(name, false);
			file.createFile(false);
			// Unlike writeVCard, the byte encoding comes from AddressUtil.getCharset() rather than
			// UTF-8.
			byte[] bytes = buffer.toString().getBytes(AddressUtil.getCharset());
			//
			OutputStream out = file.openOutputStream();
			out.write(bytes);
			out.close();
			out = null;
			file.close();
			file = null;
			
			if(buffer.length()>=5120){
				buffer = null;
			}else{
				buffer.setLength(0);
			}
			return 0;
		}
		catch(Exception e)
		{
		}
		return -1;
	}
	
	/**
	 * Writes one row per entry of the longer array and repeats the name on each; two phones and
	 * one email give two rows, the second with an empty email field. A contact with neither array
	 * produces no rows.
	 */
	private void appendCsvRow(String[] emails, String[] phones, String name,
			StringBuffer out)
	{
		if(emails==null && phones==null)
		{
			return;
		}
		// 行数
		int maxRowCount = 0;
		if(emails!=null)
		{
			maxRowCount = emails.length;
		}
		if(phones!=null)
		{
			maxRowCount = (phones.length>maxRowCount) ? phones.length:maxRowCount;
		}
		//
		for(int i=0; i<maxRowCount; ++i)
		{
			// 姓名
			appendCsvField(name, buffer);
			out.append(",");
			// 电话
			if(phones!=null && i<phones.length)
			{
				appendCsvField(phones[i], buffer);
			}
			out.append(",");
			// 邮箱
			if(emails!=null && i<emails.length)
			{
				appendCsvField(emails[i], buffer);
			}
			//结束
			out.append("\r\n");
		}
	}
	
	/**
	 * Wraps v in double quotes and doubles each quote inside it, so a"b becomes "a""b": each pass
	 * copies text up to and including a quote, then adds a second one. v must not be null.
	 */
	public void appendCsvField(String v, StringBuffer out)
	{
		out.append('"');
		int index = -1;
		while( (index=v.indexOf('"'))>-1 )
		{
			out.append(v.substring(0,index+1)).append('"');
			v = v.substring(index+1);
		}
		if(v.length()>0)
		{
			out.append(v);
		}
		out.append('"');
	}
	
	/**
	 * Splits one CSV line into fields appended to out. A field opened by a quote may contain
	 * commas, and a doubled quote inside it yields one quote; for example a,"b,c",d gives a, then
	 * b,c, then d. An empty trailing field, as after a final comma, is not added, and an empty
	 * line or null out adds nothing.
	 */
	public void parseCsvLine(String line, Vector out)
	{
		// CSV格式：
		// 规则1：双引号内的内容被解释为一个字段。字段间用逗号分开。
		// 规则2：在双引号内的逗号不算做字段的分隔符。
		// 规则3：在没有双引号内的逗号被解释作字段分隔符。
		// 规则4：在双引号字段内的双双引号被解释为字段内的转义
		// 字符：双引号。
		if(AddressUtil.isEmpty(line) || out==null){
			return;
		}
		//
		char[] src = line.toCharArray();
		int offset = 0;
		char c;
		StringBuffer sb = new StringBuffer();
		//
		for(int i=0; i<src.length; ++i)
		{
			// 与规则1及规则2相关
			boolean hasTwoDoubleQuotation = false;
			// A leading quote marks the field as quoted and is skipped, so commas up to the
			// closing quote stay in the field.
			if(src[i]=='"')
			{
				// 忽略当前引用号
				hasTwoDoubleQuotation = true;
				i++;
			}
			// 逐个判断
			sb.setLength(0);
			while(i<src.length)
			{
				c = src[i];
				// parse chars in this field
				if(c=='"')
				{
					// 最后一个字符
					if(i==src.length-1)
					{
						// A quote in the last position closes the field.
						out.addElement(sb.toString());
						break;
					}
					//
					c = src[i+1];
					// A quote followed by a comma closes the field; i moves onto the comma so the
					// outer loop's increment starts the next field after it.
					if(c==',')
					{
						// 结束当前字段
						out.addElement(sb.toString());
						//忽略当前引用号
						i++;
						break;
					}
					else if(c=='"')
					{
						// 当前字段中的引用号，
						sb.append('"');
						// 忽略下一个引用号
						i++;
					}
					else
					{
						// 正常的字段字符
						sb.append(src[i]);
					}
				}
				//
				else if(hasTwoDoubleQuotation && c==',')
				{
					// Inside a quoted field commas are kept as text.
					sb.append(c);
				}
				//
				else if(c==',')
				{
					// 结束当前字段
					out.addElement(sb.toString());
					break;
				}
				else
				{
					// 正常的字段字符
					sb.append(c);
				}
				
				// Change the index
				//
				i++;
			}
			// 最后一个字段
			if(i>=src.length && sb.length()>0)
			{
				// Flushes a field that ran to the end of the line without a closing comma or
				// quote; an empty one is dropped.
				out.addElement(sb.toString());
			}
		}
	}
	
	
	/**
	 * Chooses the reader by the lower-cased text after the last dot, so a.VCF and a.vcf both read
	 * as vCard; a name without a dot, or whose last dot is its first character, returns -1.
	 */
	public int readContacts(String fileRoot, Vector out) throws IOException
	{
		int dotIndex = fileRoot.lastIndexOf('.');
		String fileType = null ;
		if( 0 < dotIndex && dotIndex < fileRoot.length() )
		{
			fileType = fileRoot.substring(dotIndex + 1);
			fileType = fileType.toLowerCase();
		}
		
		if( "vcf".equals(fileType) )
		{
			return readVCard(fileRoot, out);
		}
		else if( "csv".equals(fileType) )
		{
			return readCsv(fileRoot, out);
		}
		return -1;
	}
	
	/**
	 * Builds one Attribute from the card. EMAIL values that pass ContactUtil.isEmailAddress are
	 * added as values, TEL values go through addName, and the N value is decoded from
	 * quoted-printable and stored with its normalized form. Property names are matched by prefix
	 * after upper-casing, so TEL;CELL counts as TEL. A card without a name returns -1 and adds
	 * nothing to out.
	 */
	private int readVCard(String name, Vector out) throws IOException
	{
		if(out==null)
		{
			return -1;
		}
		// 联系人数据
		Attribute contact = null;
		// 读取vCard的行
		Vector lines = new Vector();
		int result = readVCardLines(name, lines);
		if(result==0 && lines.size()>0)
		{
			contact = new Attribute();
			String line = null, key = null, value = null;
			// 逐rows开始
			while( ! lines.isEmpty() )
			{
				line = (String)lines.firstElement();
				lines.removeElementAt(0);
				// 分离名称与值
				key = vcardPropertyName(line);
				value = vcardPropertyValue(line);
				if(key==null || value==null)
				{
					continue;
				}
				key = key.toUpperCase();
				if(key.startsWith("EMAIL"))
				{
					// 加入到邮箱
					if(ContactUtil.isEmailAddress(value))
					{
						contact.addValue(value);
					}
				}
				else if(key.startsWith("TEL"))
				{
					contact.addName(value, (byte) 0);
				}
				else if(key.equals("N") || key.startsWith("N;"))
				{
					value = QuotedPrintableCodec.getInstance().decode(value);
					contact.setNameAndValue(value, store.normalize(value));
				}
				value = null;
				key = null;
				line = null;
			}
			// 没有姓名则失败
			if(contact.getName()==null || contact.getName().length()==0)
			{
				return -1;
			}
			// 初始化
			contact.start = -1;
			contact.type = 1;
			//添加
			out.addElement(contact);
			contact = null;
			return 0;
		}
		return -1;
	}
	
	/**
	 * Collects the trimmed lines strictly between BEGIN:VCARD and END:VCARD, matched
	 * case-insensitively, and stops at the first END, so only the first card in a file is read.
	 * Returns 0 only when both markers were seen; a missing file returns -1.
	 */
	private int readVCardLines(String fileRoot, Vector out) throws IOException
	{
		if(out==null)
		{
			return -1;
		}
		//
		FileHandle file = FileHandle.openFile(fileRoot, true);
		if(file==null || !(file.exists()))
		{
			if(file!=null){
				file.close();
			}
			return -1;
		}
		//
		boolean isBegined = false;
		boolean isEnded = false;
		byte[] data = null;
		String line = null;
		//
		InputStream in = file.openInputStream();
		data = readLine(in);
		while(data!=null && !isEnded)
		{
			line = bytesToString(data);
			data = null;
			if(line==null)
			{
				continue;
			}
			line = line.trim();
			String tag = line.toUpperCase();
			if(tag.equals("BEGIN:VCARD"))
			{
				isBegined = true;
			}
			else if(tag.equals("END:VCARD"))
			{
				isEnded = true;
			}
			else if(isBegined && !isEnded)
			{
				// 该行属于vCard
				out.addElement(line);
			}
			// 恢复
			line = null;
			data = null;
			data = readLine(in);
		}
		in.close();
		in = null;
		file.close();
		file = null;
		//
		if(isBegined && isEnded)
		{
			return 0;
		}
		return -1;
	}
	
	/**
	 * Decodes each line as GBK and keeps only the lines after the exact header row that writeCsv
	 * writes; a file without that row returns -1.
	 */
	private int readCsvLines(String fileRoot, Vector out) throws IOException
	{
		if(out==null)
		{
			return -1;
		}
		//
		FileHandle file = FileHandle.openFile(fileRoot, true);
		if(file==null || !(file.exists()))
		{
			return -1;
		}
		//
		boolean isDataArea = false;
		byte[] data = null;
		String line = null;
		//
		InputStream in = file.openInputStream();
		data = readLine(in);
		while(data!=null)
		{
			line = null;
			line = GbkDecoder.getInstance().decode(data);
			data = null;
			if(line.equals("last name,mobile phone,e-mail address"))
			{
				isDataArea = true;
			}
			else if(isDataArea)
			{
				// 数据区域
				out.addElement(line);
			}
			// 恢复
			line = null;
			data = null;
			data = readLine(in);
		}
		in.close();
		in = null;
		file.close();
		file = null;
		//
		if(isDataArea)
		{
			return 0;
		}
		return -1;
	}
	
	/**
	 * Merges rows that share a name into one Attribute through posIndexs, so two rows for Li with
	 * different phones yield one contact holding both phones. New contacts are appended to out in
	 * first-seen order. Rows with fewer than two fields, or with both phone and email empty, are
	 * skipped.
	 */
	private int readCsv(String fileRoot, Vector out) throws IOException
	{
		if(out==null)
		{
			return -1;
		}
		// 读取CSV的行
		Vector lines = new Vector();
		if(readCsvLines(fileRoot, lines) != 0)
		{
			return -1;
		}
		// 联系人集合
		Hashtable posIndexs = new Hashtable();
		// 读取联系人
		String line = null, name = null, phone = null, email = null;
		// 联系人数据
		Attribute contact = null;
		Vector params = new Vector();
		// 逐rows开始
		while( ! lines.isEmpty() )
		{
			// 分离参数
			params.removeAllElements();
			line = (String)lines.firstElement();
			lines.removeElementAt(0);
			parseCsvLine(line, params);
			// 少于两个字段,跳过
			if(params.size()<=1)
			{
				continue;
			}
			// 取出数据
			name = params.size()>0 ? (String)params.elementAt(0) : "";
			phone = params.size()>1 ? (String)params.elementAt(1) : "";
			email = params.size()>2 ? (String)params.elementAt(2) : "";
			
			// 电话与邮箱都为空,跳过
			if(name.length()<0 || (phone.length()<=0 && email.length()<=0))
			{
				continue;
			}
			
			// 新联系人
			if(posIndexs.containsKey(name))
			{
				contact = (Attribute)posIndexs.get(name);
			}
			else
			{
				// 生成新联系人
				contact = new Attribute();
				contact.start = -1;
				contact.type = 1;
				// Put to contact
				posIndexs.put(name, contact);
				out.addElement(contact);
			}
			if(phone!=null && phone.length()>0){
				contact.addName(phone, (byte) 0);
			}
			// Emails are kept only when ContactUtil.isEmailAddress accepts them, while phones need
			// only be non-empty.
			if( ContactUtil.isEmailAddress(email) ){
				contact.addValue(email);
			}
			
			// Runs for every row, so a merged contact's name is set again from the same key on
			// each row.
			contact.setNameAndValue(name, store.normalize(name));
		}
		
		return 0;
	}
	
	/**
	 * Decodes with the platform default charset; any exception becomes null.
	 */
	private String bytesToString(byte[] src)
	{
		try
		{
			return new String(src);
		}
		catch(Exception e)
		{
		}
		//
		return null;
	}
	
	/**
	 * Returns the text before the first colon, for example TEL;CELL for TEL;CELL:123. A line with
	 * no colon, or one that starts with a colon, gives null, and readVCard skips it.
	 */
	private String vcardPropertyName(String line)
	{
		if(line==null)
		{
			return null;
		}
		int p = line.indexOf(":");
		if(p>0)
		{
			return line.substring(0, p);
		}
		return null;
	}
	
	/**
	 * Takes everything after the first colon, so a value that contains colons stays whole.
	 */
	private String vcardPropertyValue(String line)
	{
		if(line==null)
		{
			return null;
		}
		int p = line.indexOf(":");
		if(p>0)
		{
			return line.substring(p+1);
		}
		return null;
	}
	
	/**
	 * Shared by all readLine calls and reset at the start and end of each read.
	 */
	ByteArrayOutputStream lineBuffer;
	/**
	 * Reads bytes until a line feed, until the byte after a carriage return, or until end of
	 * stream, and stores neither CR nor LF. Returns null on an IOException or when the stream
	 * ended with nothing read, which ends the callers' loops; a blank line in mid-file returns an
	 * empty array instead.
	 */
	private byte[] readLine(InputStream in)
	{
		if(lineBuffer==null)
		{
			lineBuffer = new ByteArrayOutputStream();
		}
		else
		{
			lineBuffer.reset();
		}
		//
		int c = 0;
		int pre = 0;
		try
		{
			// 读到'\n'、'\r'之后的字符或流结束为止
			while((c=in.read())!='\n' && pre!='\r' && c!=-1)
			{
				if(c!='\n' && c!='\r')
				{
					lineBuffer.write(c);
				}
				pre = c;
			}
		}
		catch(IOException e)
		{
			return null;
		}
		//
		if(c==-1 && lineBuffer.size()==0)
		{
			return null;
		}
		//
		byte[] line = lineBuffer.toByteArray();
		lineBuffer.reset();
		return line;
	}
	
}
