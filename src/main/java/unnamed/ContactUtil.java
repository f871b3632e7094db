package unnamed;

import java.util.Vector;

public class ContactUtil
{

    /**
     * Null until getMobilePrefixes first runs; read it through that method.
     */
    public static Vector mobilePrefixes;
    
    /**
     * Builds the table on the first call and reuses it afterwards.
     */
    private static Vector getMobilePrefixes()
    {
        if( mobilePrefixes == null)
        {
            mobilePrefixes = new Vector();
            String[] prefixes = new String[] { "130","131","132","133","134","135","136","137","138","139",
                    "145","147",
                    "150","151","152","153","154","155","156","157","158","159",
                    "180","181","182","183","184","185","186","187","188","189"
            };
            for(int i=0; i<prefixes.length; i++)
            {
                String key= prefixes[i];
                mobilePrefixes.addElement(key);
            }
        }
        return mobilePrefixes;
    }
        
    /**
     * Strips at most one leading "+86", "86" or "600", then requires exactly 11 ASCII digits whose
     * first three are in the prefix table. "+8613812345678" becomes "13812345678" and passes on
     * "138". A null argument throws.
     */
    public static boolean isMobileNumber(String mobileno)
    {
        if( mobileno.startsWith("+86"))
        {
            mobileno = mobileno.substring("+86".length());
        }
        else if( mobileno.startsWith("86"))
        {
            mobileno = mobileno.substring("86".length());
        }
        else if( mobileno.startsWith("600"))
        {
            mobileno = mobileno.substring("600".length());
        }

        // The length check comes first, so substring(0, 3) cannot throw.
        if( mobileno.length() == 11 && isDigits(mobileno) )
        {
            String key = mobileno.substring(0, 3);
            return getMobilePrefixes().contains(key); 
        }
        else
        {
            return false;
        }
    }
    
    /**
     * An empty string returns true, so classifyContact treats "" as a generic number.
     */
    public static boolean isDigits(String s)
    {
        for(int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            if( c<'0' || c>'9' )
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns null when there is no @ or it is the first character.
     */
    public static String  getEmailUser(String addr)
    {
        String uid = null;
        int atIndex = addr.indexOf("@");
        if( atIndex>0 )
        {
            uid = addr.substring(0, atIndex);
        }
        return uid;
    }

    /**
     * check if the string is generic or mobile number, or neither of them.
     * @param numb the string to check
     * @return  1 for a mobile number, 0 for a generic number, -1 otherwise
     */
    public static int classifyContact(String numb)
    {
        // Mobile is tested first: an 11-digit mobile is also all digits, while "+86..." is not
        // digits at all.
        if( isMobileNumber(numb))
        {
            return 1;
        }
        else if( isDigits(numb))
        {
            // it's a generic number;
            return 0;
        }
        else
        {
            return -1;
        }
    }
    
    public static String stripCountryCode(String mobile)
    {
        // Strips the same prefixes as isMobileNumber, so the result is the bare 11-digit number.
        // Returns null for anything else.
        if( isMobileNumber(mobile) )
        {
            if( mobile.startsWith("+86"))
            {
                mobile = mobile.substring("+86".length());
            }
            else if( mobile.startsWith("86"))
            {
                mobile = mobile.substring("86".length());
            }
            else if( mobile.startsWith("600"))
            {
                mobile = mobile.substring("600".length());
            }
            return mobile;
        }
        else
        {
            return null;
        }
    }
    
    

    /**
     * 
     * @param mobile mobile number
     * @return  return null if the number is not mobile number
     */
    public static String toEmailAddress(String mobile)    {
        
        // The fixed mail domain is appended to the bare number, e.g. "+8613812345678" gives
        // "13812345678" plus the domain.
        String stripped = stripCountryCode(mobile);
        if (stripCountryCode(mobile) != null)
        {
            return stripped + "@163.com";
        }

        return null;
    }
    
    public static String formatAddress(String name, String address) {
        StringBuffer buf = new StringBuffer();
        buf.append('"');
        buf.append(name);
        buf.append("\" <");
        buf.append(address);
        buf.append('>');
        return buf.toString();
    }

    /**
     * Used to check if the address string contains one and only one address inside. 
     * Can be used to avoid sending to recipient who is missing @
     * @param address the address string
     * @return true if it holds a single address with an @ that is not the last character
     */
    public static boolean isEmailAddress(String address)
    {
        // A comma means more than one address. This check runs before the trim, and an @ at index
        // 0 still passes.
        if( address == null || (address.indexOf(",") != -1))
        {
            return false;
        }
        address = address.trim();
        int atSymbol = address.indexOf("@");
        if( atSymbol == -1 || atSymbol == address.length()-1)
        {
            return false;
        }
        return true;
    }
    
    /**
     * split address list into substring, each substring represent an eamil address
     * test >>hello<<              return hello
     * test >>"hel,lo",hello<<     return "hel,lo" and hello
     * test >>hel,lo,bao<<         return hel lo bao
     * test >hel;lo;hello<         return hel lo hello
     * test >"hello"<              return "hello"
     * @param addressList
     * @return the addresses, or null if addressList is null
     */
    public static Vector splitAddresses(String addressList){

        if(addressList == null){
            return null;
        }

        addressList = addressList.trim();
        StringBuffer addr = new StringBuffer();
        Vector result = new Vector();
        char lchar =0;
        boolean inComment =false;

        // Double quotes toggle inComment, so commas and semicolons inside quotes stay in the
        // entry. An unmatched quote keeps the rest of the string in one entry.
        for ( int j = 0; j < addressList.length(); j++ ){
            char c = addressList.charAt(j);
            if (c == '"')
            {
            	inComment = !inComment;
            	addr.append(c);
            }
            else if ((c == ',') || (c == ';') )
            {
                if (inComment){
                    addr.append(c);
                }
                else if( addr.length()!=0 )
                {
                    // Consecutive separators yield no empty entries, but pieces are not trimmed.
                    // "a, b" gives "a" and " b", and "a; ,b" keeps a one-space entry.
                    result.addElement(addr.toString());
                    addr.setLength(0);
                }
            }else
            {

                addr.append(c);
            }

        }
        if(addr.length()!=0){
            result.addElement(addr.toString());
        }
        return result;
    }
    
    /**
     * 
     * @param address can be one of the following format:
     *  1.test@163.com
     *  2.abc<test@163.com>
     *  3."she,she"<test@163.com>
     *  4.<test@163.com>
     *   
     *  extract two substring
     *  1. name
     *  2. address
     *  
     *  IMPORTANT: default name always ends up with blank, as we hardcoded name = "".
     *  
     * @return may be null
     */
    
    public static String[] parseAddress(String address)
    {
    	if(address == null){
    		return null;
    	}
    	
        address = address.trim();
        
        String name = "";
        String addr ="";

        int lindex;
        if( (lindex=address.lastIndexOf('"')) > -1)
        {
            name = address.substring(1, lindex+1);
            addr = address.substring(lindex+1).trim();
        }
        else if( (lindex=address.indexOf('<')) > -1)
        {
            addr = address.substring(lindex);
            name = address.substring(0, lindex);
        }
        else if ( (lindex = address.lastIndexOf(' ')) > -1)
        {
            name = address.substring(0,lindex);
            addr = address.substring(lindex + 1);
        }
        else
        {
            // A single token is all address, with an empty name.
            addr = address;
        }
        
        // turn the full-width at sign into @
        addr = addr.replace('\uff20', '@');
        
        StringBuffer sb = new StringBuffer();
		// remove & " < and > from name
        for( int i=0; i<name.length(); i++)
        {
        	char ch = name.charAt(i);
        	switch(ch)
			{
			case '&':
			case '"':
			case '<':
			case '>':
				break;
			default:
				sb.append(ch);
			}
        }
		name = sb.toString().trim();
		sb.setLength(0);
		
        // remove < and > from address
		addr = addr.replace('<',' ').replace('>',' ').trim();
		
        // Always two elements for non-null input.
        return new String[]{ name,addr };
    }
    
    /**
     * Test if the given string is a valid email.
     * Accepts only the characters a-z A-Z 0-9 _ - . + @
     * <pre class="code"> 
     * #. The string must be at least 5 characters long.
     * #. It must not start with one of _-.+@ and must not end with one of _-.+@
     * #. The at symbol must appear exactly once and must not be followed directly by one of _-.+
     * #. A dot must appear after the at symbol.
     * </pre>
     * @param name the given string
     * @return <code>true</code> if the string is a valid email.
     */
    public static boolean isValidEmail(String name)
    {
		if( name == null || name.length() < 5){
			return false;
		}
		
		// Lowercasing lets upper-case letters through the a-z check.
		String lower = name.toLowerCase();

		boolean has_at_symbol = false;
		boolean has_dot_after_at = false;
		boolean start_with_symbol = true;
		
		final int LONGEST_POSSIBLE = 32;
		
		for (int i = 0; i < lower.length(); i++) {
			char ch = lower.charAt(i);
			
			// Punctuation must be in these:
			if(!((ch >= 'a' && ch <= 'z') || 
					(ch >= '0' && ch <= '9')) )
			{
				// _-.+ must not come first, last or directly after the at symbol
				if( ch=='_' || ch=='-' || ch=='.' || ch=='+')
				{
					if( start_with_symbol || 
							i == lower.length() - 1 )
					{
						// false if it appear 1st
						// false if it appear and in the ending
						return false;
					}
					// accept dot after at symbol(@)
					if( ch == '.' && has_at_symbol )
					{
						has_dot_after_at = true;
					}

					start_with_symbol = false;
				}
				else if ( ch == '@')
				{ // only allow at symbol(@) to appear once
					// An @ at index 0 or a second @ fails at once.
					if( has_at_symbol || start_with_symbol)
						return false;
					has_at_symbol = true;
					start_with_symbol = true;
				}
				else 
				{ // all other are illegal symbols
					return false;
				}
			}
			else 
			{
				start_with_symbol = false;
			}
		}

		// reach the end of string. then at symbol must appear
		if( !has_at_symbol ||  start_with_symbol || !has_dot_after_at)
			return false;
		
		return true;
	}
        
    /**
     * this is the main api to source application
     * use this api to parse give address list and got pairs of name & address
     * 
     * @param addressList seperated value                 
     * @return  String arrays. even indexes are names. and the odd ones 
     *          are address. sth like: {name, address, name, address, ...}
     */
    public static String[] parseAddressList(String addressList)
    {
        // Returns an empty array, never null.
        if (addressList == null || addressList.length() == 0)
        {
            return new String[] {};
        }

        Vector v = splitAddresses(addressList);
        // Sized for every split entry. Blank entries are skipped, so count can end smaller and the
        // array is then copied down to count * 2.
        String[] temp = new String[2 * v.size()];// there may be '' contained in
        // the address list and not split by splitAddresses()
        int count = 0;

        // skip blank entries
        for (int i = 0; i < v.size(); i++)
        {
            if( v.elementAt(i).toString().trim().length() == 0)
                continue;
            
            // Entries are passed in untrimmed; parseAddress trims them itself.
            String[] nai = ContactUtil.parseAddress(v.elementAt(i).toString());

            temp[count * 2 + 0] = nai[0];// name
            temp[count * 2 + 1] = nai[1];// address
            count++;
        }

        if (count == v.size())
        {
            return temp;
        }

        String[] sl = new String[count * 2];
        System.arraycopy(temp, 0, sl, 0, count * 2);
        temp = null;
        return sl;
        
    }
    
    /**
     * 
     * @param nameEmail jane <jane@163.com>
     * @return  String array. name and email address. sth: jane, jane@163.com
     */
    public static String[] parseAddressPair(String nameEmail){
    
        String[] nf = { null, null };
        
        // Null or empty input returns null, not a pair.
        if (nameEmail == null || nameEmail.length()==0)
        {
            return null;
        }

        String name = null, email = null;
        nameEmail = nameEmail.trim();
        if (nameEmail != null)
        {
            // Both brackets use lastIndexOf, so the last <...> pair wins.
            int lt = nameEmail.lastIndexOf('<');
            int gt = nameEmail.lastIndexOf('>');
            
            if( lt == 0 )
            {
                if( nameEmail.length() < 2 )
                {
                    return null;
                }
                if( gt < 0 ){
                    nameEmail = nameEmail.substring(1);
                }else{
                    nameEmail = nameEmail.substring(1, gt);
                }  
                lt =-1;
                gt = -1;
            }
            
            if (lt >= 0 && gt >= 0)
            {
                name = nameEmail.substring(0, lt).trim();
                email = nameEmail.substring(lt + 1, gt).trim();
            }
            
            // if there's no <,> format address, try some other delimiter.
            else
            {
            	int space = nameEmail.lastIndexOf(' ');
                if(space > 0)
                {
                    name = nameEmail.substring(0, space).trim();
                    email = nameEmail.substring(space).trim();
                    
                }
                else
                {
                	// With no space, the part before @ doubles as the name and the whole string is
                	// the email. With no @, the email is empty.
                	int at = nameEmail.indexOf("@");
                	if(at > 0){
                		name = nameEmail.substring(0, at).trim();
                		email = nameEmail;
                	}else{
                		name = nameEmail;
                		email = "";
                	}
                }
            }
        }
        
        // One quote is removed from each end independently.
        if(name.startsWith("\"")){
        	name = name.substring(1);
        }
        if(name.endsWith("\"")){
        	name = name.substring(0,name.length()-1);
        }
        
        nf[0] = name.trim();
        nf[1] = email.trim();

        return nf;
    }

}//end
