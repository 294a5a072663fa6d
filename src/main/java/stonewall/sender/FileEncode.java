/*
 * Static helpers for outgoing text. check_E_file validates the tag and marker structure of an E
 * text file. The singleToDouble variants widen single-byte characters into two-byte codes.
 * insertBytes adds an XOR checksum byte after every 7 bytes, and makeXOR masks each byte with
 * 0x88. Each conversion fills a scratch array twice the input length, counts the added bytes in
 * changetimes, and trims the result to the input length plus that count. When Application.hasWin
 * is set, validation failures are also passed to SendFrame.appendStatus with the mission name and
 * level 3.
 */
package stonewall.sender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;

/**
 *文本编码处理
 *其中包含各种文件编码结构检查和各种编码到多位编码的转化
 */

public class FileEncode {


	/**
	 * Returns false on a read error, a bad first line or any structural error. in_block is the
	 * current tag depth. cnt1, cnt2 and cnt3 count '%', '$' and ':' lines inside a tag, fail once
	 * a count exceeds the depth, and reset when the depth returns to zero. Lines starting with any
	 * other character are ignored.
	 */
	public static boolean check_E_file(File file,String missionName){
		int count = 0;
		int in_block = 0;
		int freeLineID = 0;
		int cnt1 = 0;
		int cnt2 = 0;
		int cnt3 = 0;
		boolean ehead = false;
		String blockName = null;
		String str = null;
		Vector data = new Vector();
	
		FileReader fr = null; 		//该类是用来读取字符文件的便捷类
		try {
			fr = new FileReader(file);
		}
		catch(FileNotFoundException ex) {
			System.out.println("FileNotFoundException:"+ex);
			return false;
		}
		
		BufferedReader br = null; 	//从字符输入流中读取文本，缓冲各个字符，从而实现字符、数组和行的高效读取
		
		//BufferedReader作为包装类有readLine()方法读取行操作，而
		//FileReader类只有一个read()方法，只能读取一个字符
		
		try {
			br = new BufferedReader(fr); 

			//读入全部行，供下面进行E文本文件的语法检查
			String line = null;
			while((line = br.readLine()) != null){ //readLine返回字符串，最后待去掉回车
				
				// Trimming keeps indentation from hiding a line's leading marker. Blank lines stay
				// in data, so they still count in the index i used for error line numbers and for
				// the FREE gap.
				line = line.trim();
				data.addElement(line);
			}
		}
		catch(IOException ex) {
			System.out.println("IOException:"+ex);
			return false;
		}
		finally {
			try {
				br.close();
			} catch (IOException e) {
				//ignore
			}
		}
		
		//检查文件头
		if (data.size() > 0 && (data.elementAt(0).toString().startsWith("/") 
				|| data.elementAt(0).toString().startsWith("<"))) {
			//校验通过
		}else {
			
			
			String status = "文件["+file.getName()+"] 进行E文本校验未通过，E语言文件头格式不正确！";
			
			//显示日志错误
			if(Application.hasWin){
				SendFrame.appendStatus(missionName, status, 3);
			}
			
			return false;			
		}
		
		for(int i=0; i<data.size(); i++) {
			str = data.elementAt(i).toString();

			if(str == null)
				return false;
			if(str.equals("") || str.trim().equals("")) {
				continue; 	// 空行继续读新行
			}
			
			switch(str.charAt(0)) 	// 取每行首字母
			{
			case '#': 	
				count++;
				break;
			case '$':
				if(in_block > 0) {
					cnt2++;
					if(cnt2 > in_block) 
					{
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".[More $ in block] 错误.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						
						System.out.println("Check_E_File["+file.getName()+"] ERROR[More $ in block] line:"+(i+1));
						return false;
					}
				}
				count++;
				break;
			case '%':
				if(in_block > 0) {
					cnt1++;
					if(cnt1 > in_block) 
					{
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".[More % in block] 错误.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						
						System.out.println("Check_E_File["+file.getName()+"] ERROR[More % in block] line:"+(i+1));
						return false;
					}
				}
				count++;
				break;
			case '/':
				if(!str.startsWith("//")) {
					
					String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".该行头只有一个'/'.";
					
					//显示日志错误
					if(Application.hasWin){
						SendFrame.appendStatus(missionName, status, 3);
					}
					System.out.println("Check_E_File["+file.getName()+"] ERROR in line:"+(i+1)+".There is only one '/' at the head of line.");
					return false;
				}
				count++;
				break;
			case ':':
				if(in_block > 0) {
					cnt3++;
					if(cnt3 > in_block) 
					{
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".[More : in block] 错误.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						
						System.out.println("Check_E_File["+file.getName()+"] ERROR[More : in block] line:"+(i+1));
						return false;
					}
				}
				count++;
				break;	
			case '<':
				// A '<!' line only needs a closing '!>' somewhere in it, and it does not change
				// the depth.
				if(str.startsWith("<!")) {
					if(str.indexOf("!>") == -1) {
						
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".该行没有字符'!>'.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						System.out.println("Check_E_File["+file.getName()+"] ERROR in line:"+(i+1)+".There is not '!>' in the line.");
						return false;
					}
					ehead = true;
				}
				else if(str.startsWith("</")) {
					if(str.indexOf(">") == -1) {
						
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".该行没有字符'>'.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						
						System.out.println("Check_E_File["+file.getName()+"] ERROR in line:"+(i+1)+".There is not '>' in the line.");
						return false;
					}
					if(blockName == null) return false; //结束行之前没有块开始行
					// The ending name is the text between '</' and the last character, trimmed:
					// "</ABC>" gives "ABC". The stored start name from "<ABC>" is "ABC>", so it is
					// cut to the ending name's length before comparing. If the stored name is
					// shorter, substring throws and the line is reported as unpaired. Only the
					// most recently opened name is kept, and the cut name is stored back.
					String endBlockName = str.substring(2,str.length()-1); 
					endBlockName = endBlockName.trim();
					try {
						blockName = blockName.substring(0, endBlockName.length());
					}
					catch (StringIndexOutOfBoundsException ex) {
						
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".名称没有成对.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						
						System.out.println("Check_E_File["+file.getName()+"] ERROR[NAME NOT PAIR] in line:"+(i+1));
						return false;
					}
					if(!endBlockName.equals(blockName)) {
						
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".名称没有成对.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						
						System.out.println("Check_E_File["+file.getName()+"] ERROR[NAME NOT PAIR] in line:"+(i+1));
						return false;
					}
					
					// i minus freeLineID must be at most 1. freeLineID is the index of the last
					// opening line with :=FREE, or 0 if there is none or a '/>' line cleared it.
					// With a start at index 4, a close at 5 passes and a close at 6 fails.
					if(str.indexOf(":=FREE") != -1) { 
						if((i-freeLineID) > 1) {
							
							String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".不允许携带数据，错误.";
							
							//显示日志错误
							if(Application.hasWin){
								SendFrame.appendStatus(missionName, status, 3);
							}
							
							System.out.println("Check_E_File["+file.getName()+"] ERROR in line:"+(i+1)+".Don't allow to carry none structure data.");
							return false;
						}
						else
							freeLineID = 0;
					}

					in_block--;
					if(in_block == 0) 	//块结束
					{
						cnt1 = 0;
						cnt2 = 0;
						cnt3 = 0;

					}
				}
				else {
					if(str.indexOf(">") == -1) {
						
						String status = "文件["+file.getName()+"] 进行E文本校验未通过，错误行:"+(i+1)+".该行没有字符'>'.";
						
						//显示日志错误
						if(Application.hasWin){
							SendFrame.appendStatus(missionName, status, 3);
						}
						
						System.out.println("Check_E_File["+file.getName()+"] ERROR in line:"+(i+1)+".There is not '>' in the line.");
						return false;
					}
					// Every other '<' line raises the depth, including a line ending in '/>',
					// which also clears freeLineID. Only lines that do not end in '/>' replace
					// blockName, with everything after '<'.
					if(str.indexOf(":=FREE") != -1) {
						freeLineID = i;
					}
					if(str.endsWith("/>")) { 
						freeLineID = 0;
					}
					else { //如果是块开始行
						blockName = str.substring(1);
					}

					in_block++;
				}
				count++;
				break;
			default:
				break;
			}
		}
		// A tag still open at the end of the file fails the check.
		if(in_block != 0) {
			System.out.println("in_block = "+in_block);
			
			String status = "文件["+file.getName()+"] 进行E文本校验未通过， ERROR of parse.";
			
			//显示日志错误
			if(Application.hasWin){
				SendFrame.appendStatus(missionName, status, 3);
			}
			System.out.println("Check_E_File["+file.getName()+"] ERROR of parse.");
			return false;
		}

		return true;
	}

	/*********************将单字节编码转换成双字节GSB编码
	 * @param singlebyte		需要转换的单字节码byte的Array
	 * @return					返回转换后的双字节码byte的Array
	 */
	public static byte[] singleToDouble(byte[] singlebyte){//单字节byte转双字节byte:1个字节变成2个字节
		
		// Each input byte yields at most two output bytes, so the buffer cannot overflow. Bytes
		// 0x80 and above and bytes 0 to 31 are copied. 0x20 becomes A1 A1, and bytes 33 to 127
		// become A3 followed by the byte plus 0x80, for example 0x41 gives A3 C1. i+changetimes is
		// always the next output slot.
		byte[] doublebyte=new byte[singlebyte.length*2];	//双字节byte
		byte[] doubleTemp=new byte[2];						//中转
		byte temp;
		int changetimes=0;

		for(int i=0;i<singlebyte.length;i++){
			temp=singlebyte[i];
			if(temp<0){//单字节byte与128比较时，如果小于0，则当成数值大于127的单字节byte（因byte和ASCII不同）							
				// Replaces the pair A6 E4 with A3 DE. Both bytes are negative and so were not
				// expanded, which means i+changetimes-1 is the slot that already holds A6.
				if(temp==(byte)0xE4 && i>0 && singlebyte[i-1]==(byte)0xA6){//防止乱码而特殊处理
					doublebyte[i+changetimes]=(byte)0xDE;
					doublebyte[i+changetimes-1]=(byte)0xA3;
				}else{
					doublebyte[i+changetimes]=singlebyte[i];
				}				
			}else if(temp<=31){
				doublebyte[i+changetimes]=temp;	//单字节byte小于32不用再转为双字节byte
			}else{
				if(temp==(byte)0x20){//单字节空格转为双字节全角空格
					doubleTemp[1]=(byte)0xA1;
					doubleTemp[0]=(byte)0xA1;
				}else{//其它单字节转双字节码
					doubleTemp[0]=(byte)0xA3;
					doubleTemp[1]=(byte)(temp-(byte)0x80);	//temp处于32～127
				}
				doublebyte[i+changetimes]=doubleTemp[0];		//将两个字节的doubleTemp转为byte
				doublebyte[i+changetimes+1]=doubleTemp[1];
				changetimes=changetimes+1;
			}
		}
		// The input length plus the added bytes is the filled length. Copying that many bytes
		// drops the unused zero tail.
		int length=singlebyte.length+changetimes;
		byte[] last = new byte[length];
		for(int i=0;i<length;i++){
			last[i]=doublebyte[i];	//去掉上面初始时有多余的0
		}
		return last;
	}
	
	/********************将单字节编码(0x21～0x7E)转换成双字节编码
	 * @param singlebyte		需要转换的单字节码byte的Array
	 * @return					返回转换后的双字节码byte的Array
	 */
	@SuppressWarnings("static-access")
	public static byte[] singleToDouble_LY(byte[] singlebyte){//单字节byte转双字节byte:1个字节变成2个字节
		
		// Same layout as singleToDouble, but only 0x21 to 0x7E expand: to A3 (parsed from -93) and
		// the byte minus 128, so 0x41 = 65 gives -63 = C1. All other bytes, including space, are
		// copied. Byte.parseByte accepts each result because 33..126 minus 128 stays within
		// -95..-2.
		byte[] doublebyte=new byte[singlebyte.length*2];	//双字节byte
		int changetimes=0;
		byte temp;

		for(int i=0;i<singlebyte.length;i++){
			temp=singlebyte[i];
			if(temp>=(byte)0x21 && temp<=(byte)0x7E){	//判断单字节byte范围			
				if(temp>=(byte)0x21 && temp<=(byte)0x7E){//
					doublebyte[i+changetimes]=Byte.parseByte("-93");	//double byte codec: A3-B9
					doublebyte[i+changetimes+1]=Byte.parseByte(String.valueOf(temp-128));
					changetimes=changetimes+1;
				}
			}else{
				doublebyte[i+changetimes]=singlebyte[i];
			}
		}
		int length=singlebyte.length+changetimes;
		byte[] last = new byte[length];
		
		System.arraycopy(doublebyte, 0, last, 0, length);
		return last;
	}
	
	
	/*************将单字节编码转换成双字节GD编码
	 * @param singlebyte		需要转换的单字节码byte的Array
	 * @return					返回转换后的双字节码byte的Array
	 */
	public static byte[] singleToDouble_GD(byte[] singlebyte){//单字节byte转双字节byte:1个字节变成2个字节
		// A byte of 0x80 or above starts a pair. The pair is copied as is, or written twice when
		// it is A3 followed by one of the listed second bytes, which adds 2 to changetimes and
		// still fits in 2n. A final lone high byte is copied alone. Bytes 0 to 31 and 127 are
		// copied. Other printable bytes expand as in singleToDouble_LY. For example, 3A 3A 41
		// gives A1 EE A3 C1.
		byte[] doublebyte=new byte[singlebyte.length*2];	//双字节byte
		int changetimes=0;
		byte temp1,temp2;
		for(int i=0;i<singlebyte.length;i++){
			
			temp1=singlebyte[i];
			if(temp1<0){
				if(i==singlebyte.length-1){
					doublebyte[i+changetimes]=temp1;	//双字节结尾汉字不处理
				}else{
					temp2=singlebyte[i+1];
					if((temp1==(byte)0xA3 && temp2==(byte)0xA1)||(temp1==(byte)0xA3 && temp2==(byte)0xA3)
							||(temp1==(byte)0xA3 && temp2==(byte)0xA4)||(temp1==(byte)0xA3 && temp2==(byte)0xA8)
							||(temp1==(byte)0xA3 && temp2==(byte)0xA9)||(temp1==(byte)0xA3 && temp2==(byte)0xAC)
							||(temp1==(byte)0xA3 && temp2==(byte)0xBA)||(temp1==(byte)0xA3 && temp2==(byte)0xBB)
							||(temp1==(byte)0xA3 && temp2==(byte)0xBF)){

						doublebyte[i+changetimes]=temp1;
						doublebyte[i+changetimes+1]=temp2;
						doublebyte[i+changetimes+2]=temp1;
						doublebyte[i+changetimes+3]=temp2;
						i=i+1;
						changetimes=changetimes+2;
					}else{
						doublebyte[i+changetimes]=temp1;
						doublebyte[i+changetimes+1]=temp2;
						i=i+1;
					}
				}
			}else if(temp1>=0 && temp1<32 || temp1==127){
				doublebyte[i+changetimes]=temp1;	//单字节byte小于32不用再转为双字节byte;	删除键直接发送，不转码
			}else{
				if(temp1==(byte)0x3A){//单字节冒号
					// A trailing single colon or comma falls through and expands like any other
					// printable byte.
					if(i==singlebyte.length-1) {
						//按普通字符处理
					}else{
						temp2=singlebyte[i+1];
						if(temp2==(byte)0x3A){//继续检查单字节冒号之后是否还有单字节冒号
							
							doublebyte[i+changetimes]=(byte)0xA1;	//两个单字节冒号转为一个双字节字符
							doublebyte[i+changetimes+1]=(byte)0xEE;
							i=i+1;
							// continue skips the expansion below. changetimes stays the same
							// because two input bytes produced two output bytes.
							continue;
						}
					}
				}else if(temp1==(byte)0x2C){//单字节逗号
					if(i==singlebyte.length-1) {
						//按普通字符处理
					}else{
						temp2=singlebyte[i+1];
						if(temp2==(byte)0x2C){//继续检查单字节逗号之后是否还有单字节逗号
							
							doublebyte[i+changetimes]=temp1;	
							doublebyte[i+changetimes+1]=temp2;	//两个单字节逗号原样保留
							i=i+1;
							continue;
						}
					}
				}
				doublebyte[i+changetimes]=Byte.parseByte("-93");	//double byte codec: A3-B9
				doublebyte[i+changetimes+1]=Byte.parseByte(String.valueOf(temp1-128));
				changetimes=changetimes+1;
			}
		}
		int length=singlebyte.length+changetimes;
		byte[] last = new byte[length];
		System.arraycopy(doublebyte, 0, last, 0, length);
		return last;
	}
	/****************每7个字节后插入一个校验字节(这7个字节的异或值)
	 * @param context	原始数据
	 * @return			已经插入字节后的字节数组
	 */
	public static byte[] insertBytes(byte[] context)
	{
		// newLength is the input length divided by 7, rounded up. tempContext[i] is the XOR of
		// whichever bytes of group i exist. Output slot i reads source index 7*(i/8)+i%8, so each
		// group's bytes are followed by its checksum. For example, 10 input bytes give 12 output
		// bytes: bytes 0..6, checksum 0, bytes 7..9, checksum 1.
		int oriLength = context.length;
		int newLength = 0;
		if(oriLength%7==0)
			newLength = oriLength/7;
		else newLength = oriLength/7 + 1;
		byte[] tempContext = new byte[newLength];
		for(int i=0;i<newLength;i++)
		{
			if(7*i +0<oriLength) 
				tempContext[i] = context[7*i +0];
			if(7*i +1<oriLength) 
				tempContext[i] ^= context[7*i +1];
			if(7*i +2<oriLength) 
				tempContext[i] ^= context[7*i +2];
			if(7*i +3<oriLength) 
				tempContext[i] ^= context[7*i +3];
			if(7*i +4<oriLength) 
				tempContext[i] ^= context[7*i +4];
			if(7*i +5<oriLength) 
				tempContext[i] ^= context[7*i +5];
			if(7*i +6<oriLength) 
				tempContext[i] ^= context[7*i +6];
		}
		byte[]resultContext = new byte[oriLength+newLength];
		for(int i=0;i<oriLength+newLength;i++)
		{
			// Only the very last slot maps past the input: for 10 bytes, i=11 maps to index 10,
			// and for 14 bytes, i=15 maps to 14. So the last checksum is always written here and
			// the loop ends. An empty input gives an empty result.
			if(7*(i/8)+i%8>=oriLength)
			{//由于不足7的倍数而造成因此，因此此处的值一直为最后的值
				resultContext[i] = tempContext[newLength-1];	
				break;
			}else{
				resultContext[i] = context[7*(i/8)+i%8];
				if((i+1)%8 == 0) //
				{
					// Every eighth slot replaces the byte just copied with its group's checksum;
					// for example, i=7 takes tempContext[0].
					resultContext[i] = tempContext[(i+1)/8-1];
				}
			}
		}
		return resultContext;
	}
	
	/*******每个字节与0x88异或
	 * @param context	待处理的数据
	 * @return			异或后的数据
	 */
	public static byte[] makeXOR(byte[] context){
		// XOR with the same mask twice restores the input, so this call both masks and unmasks,
		// and the length is unchanged.
		byte M = (byte)0x88;
		byte[] ret = new byte[context.length];
		for(int i=0;i<context.length;i++)
		{	
			ret[i]=(byte)(context[i]^M);
		}
		return ret;	
	}
	
	
	/**
	 * Prints that round trip: 0x10 XOR 0x88 is 0x98, printed as -104, and XOR again gives 16. a
	 * prints as -120.
	 */
	public static void main(String[] args){
		
		byte a=(byte)0x88;
		byte b=(byte)0x10;
		byte c=(byte)(b^a);
		byte d=(byte)(c^a);
		System.out.println("a="+a);
		System.out.println("b="+b);
		System.out.println("c="+c);
		System.out.println("d="+d);
	
	}

}
