package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.util.MCFile;
import com.wellebex.mcapi.util.MCTranslate;
import com.wellebex.t2sdk.common.share.event.CommonEvent_1;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MCPubFile
{
	private String m_strTopicName = null;									// 主题名
	private String m_strDataFileName = null;								// 数据文件名
	private String m_strIndexFileName = null;								// 索引文件名
	private MCFile m_DataFile = null;										// 数据文件
	private MCFile m_IndexFile = null;										// 索引文件
	private int m_iMsgDataLen = 0;											// 当前数据文件的数据总长度
	private int m_iMaxFileNodeCount = 0;									// 文件节点的最大个数
	private short m_sFileIndex = 0;											// 当前数据文件索引
	public MCPubFileNode[] m_CacheFileNode = null;							// 所有消息索引内部缓存
	private int m_iWriteFileIndex = 0;										// 当前消息索引位置
	final private byte[] m_lockWrite = new byte[0];							// 写入文件互斥锁
	public static final int MAX_FILE_LENGTH = 1024 * 1024 * 1024;			// 单个文件最大长度
	private HashMap<Integer, MCPubFileNode> m_mapMsgToFile = null;			// 消息吗到文件节点映射
	private int m_iInitMaxMsgNo = 0;										// 初始化的最大消息序号
	private String m_strDataDir = null;										// 数据存放路径
	
	public MCPubFile(int iMaxFileNodeCount, String strTopicName, String strDataDir, int iInitMaxMsgNo) throws MCPublishException
	{
		boolean bRet = false;
		
		setDataDir(strDataDir);
		setWriteFileIndex(0);
		setInitMaxMsgNo(iInitMaxMsgNo);
		setFileIndex((short)0);
		setTopicName(strTopicName);
		setDataFileName(getDataDir() + "/" + getTopicName() + "-CacheMesage-" + String.valueOf(getFileIndex()) + ".data");
		setIndexFileName(getDataDir() + "/" + getTopicName() + "-CacheMesageindex" + ".inx");
		setDataFile(null);
		setIndexFile(null);
		setMsgDataLen(0);
		setMaxFileNodeCount(iMaxFileNodeCount);
		setMapMsgToFile(new HashMap<Integer, MCPubFileNode>());
		
		m_CacheFileNode = new MCPubFileNode[getMaxFileNodeCount()];
		
		MCFile fileMsg = new MCFile();
		MCFile fileIndex = new MCFile();

		// 创建消息数据文件，bRet表示需要新建索引
		try {
			if (!fileMsg.Open(getDataFileName())){
				bRet = fileMsg.Create(getDataFileName());
			}

			setDataFile(fileMsg);
			if (bRet){				// 创建索引文件
				if (fileIndex.Create(getIndexFileName())) {
					setIndexFile(fileIndex);
				}
			} else {				// 打开索引文件
				if (!fileIndex.Open(getIndexFileName())) {
					if (fileMsg.Create(getDataFileName()) && fileIndex.Create(getIndexFileName())) {
						bRet = true;
						setDataFile(fileMsg);
						setIndexFile(fileIndex);
					}
				} else {			// 恢复消息
					setIndexFile(fileIndex);
				}				
			}
		} catch (IOException e) {
			throw new MCPublishException("");
		}
		
		if (bRet){
			for (int i = 0; i < getMaxFileNodeCount(); ++i){
				m_CacheFileNode[i] = new MCPubFileNode();
				m_CacheFileNode[i].setIndex((short)i);
				try {
					getIndexFile().Append(MCTranslate.ObjectToByte(m_CacheFileNode[i]));
				} catch (IOException e) {
					throw new MCPublishException("");
				}
			}
		} else {
			for (int i = 0; i < getMaxFileNodeCount(); ++i){									// 初始化消息缓存
				m_CacheFileNode[i] = new MCPubFileNode();
				m_CacheFileNode[i].setIndex((short)i);
			}
			try {
				RecoveryFromFile();																// 从文件恢复
			} catch (IOException e) {
				throw new MCPublishException("");
			} catch (ClassNotFoundException e) {
				throw new MCPublishException("");
			}			
		}
	}
	
	// 调用者确保
	synchronized public boolean AckMsg(int iMsgNo) throws IOException
	{
		if ( getMapMsgToFile().containsKey(iMsgNo) ) {
			MCPubFileNode objFileNode = getMapMsgToFile().get(iMsgNo);
			objFileNode.setIsAck(true);
			WriteIndex2File(objFileNode, objFileNode.getIndex());
		}																	// 没找到，已经应答
		
		return true;
	}
	
	// 没有空闲节点时，若允许扩容则缓存扩大10个节点
	synchronized public boolean WriteMsg(IEvent pMsg, boolean bIsExpand) throws IOException
	{
		boolean bRet = false;
		int iMsgNo = (int)pMsg.getIntegerAttributeValue("96");
		int iFreeIndex = 0;
			
		iFreeIndex = GetFreeNodeIndex();
		
		if (iFreeIndex < 0) {
			if (bIsExpand) {
				int iOldMaxCount = getMaxFileNodeCount();
				MCPubFileNode[] temp = new MCPubFileNode [getMaxFileNodeCount() + 10];
				System.arraycopy(m_CacheFileNode, 0, temp, 0, m_CacheFileNode.length);
				m_CacheFileNode = temp;
				temp = null;
				setMaxFileNodeCount(getMaxFileNodeCount() + 10);
				for (int i = iOldMaxCount; i < getMaxFileNodeCount(); ++i) {
					m_CacheFileNode[i] = new MCPubFileNode();
					m_CacheFileNode[i].setIndex((short)i);
				}
				
				iFreeIndex = iOldMaxCount;
			} else {
				return bRet;
			}
		}
		
		int iWriteLen = 0;
		long lOffset = 0L;
		byte[] bufTemp = null;
		
		try {
			bufTemp = ((CommonEvent_1)pMsg).packAllAttributes("");
		} catch (Exception e) {
		}

		lOffset = WriteData2File(bufTemp, bufTemp.length);							// 写消息数据
		if (lOffset < 0) {
			return bRet;
		}
		iWriteLen = bufTemp.length;
		
		m_CacheFileNode[iFreeIndex].setIsAck(false);
		m_CacheFileNode[iFreeIndex].setFileIndex(getFileIndex());
		m_CacheFileNode[iFreeIndex].setDataOffset((int)lOffset);
		m_CacheFileNode[iFreeIndex].setMsgLen(iWriteLen);
		m_CacheFileNode[iFreeIndex].setMsgID(iMsgNo);
		
		bRet = WriteIndex2File(m_CacheFileNode[iFreeIndex], iFreeIndex);				// 写索引
		if (!bRet) {
			return bRet;
		}

		getMapMsgToFile().put(iMsgNo, m_CacheFileNode[iFreeIndex]);					// 记录映射关系
		
		setWriteFileIndex(getWriteFileIndex() + 1);
		
		return bRet;	
	}

	synchronized public IEvent GetMsg(int iMsgNo, String strTopicName) throws Exception
	{
		IEvent objEvent = null;
		
		if ( getMapMsgToFile().containsKey(iMsgNo) ) {
			MCPubFileNode objFileNode = getMapMsgToFile().get(iMsgNo);
			String strDataFileName = getDataDir() + "/" + strTopicName + "-CacheMesage-" + String.valueOf(objFileNode.getFileIndex()) + ".data";

			MCFile objDataFile = new MCFile();
			if (objDataFile.Open(strDataFileName)){
				int iFileOffset = objFileNode.getDataOffset();
				int iMsgLen = objFileNode.getMsgLen();
				
				byte[] buf = new byte[iMsgLen];
				long iReaded = objDataFile.Read(buf, iFileOffset, iMsgLen);
				if (iReaded > 0){
					objEvent = new CommonEvent_1(buf, "");
				}
				objDataFile.Close();
			}
		}

		return objEvent;
	}
	// 由于调用者对互斥的管理，在此没有加入互斥
	private long WriteData2File(byte[] bufData, int iDataLen) throws IOException
	{
		long lOffset = -1;
		
		if (getMsgDataLen() + iDataLen > MAX_FILE_LENGTH) {
			getDataFile().Close();
			setMsgDataLen(0);
			setFileIndex((short)(getFileIndex() + 1));
			setDataFileName(getDataDir() + "/" + getTopicName() + "-CacheMesage-" + String.valueOf(getFileIndex()) + ".data");
			MCFile objNewDataFile = new MCFile();
			objNewDataFile.Create(getDataFileName());
			setDataFile(objNewDataFile);
		}
		
		lOffset = getMsgDataLen();
		if ( !getDataFile().Write(bufData, lOffset) ) {
			lOffset = -1L;
		}else {
			setMsgDataLen(getMsgDataLen() + iDataLen);
		}
		
		return lOffset;
	}
	
	// 由于调用者对互斥的管理，在此没有加入互斥
	private boolean WriteIndex2File(MCPubFileNode objFileNode, int iIndex) throws IOException
	{
		byte[] tempByte = MCTranslate.ObjectToByte(objFileNode);
		
		if (tempByte.length <= 0) {
			return false;
		}
		
		return getIndexFile().Write(tempByte, iIndex * tempByte.length);
	}
	
	// 异常时从文件恢复消息索引
	private void RecoveryFromFile() throws IOException, ClassNotFoundException 
	{
		boolean bIsReDataAndIndex = false;
		int iIndex = 0;
		byte[]bufIndexTemp = null;
		long lIndexOffset = 0;
		
		int iEveIndexLen = MCTranslate.ObjectToByte(new MCPubFileNode()).length;
		while (true){
			if (getIndexFile().IsFileEnd()) {
				break;
			}
			
			iIndex = GetFreeNodeIndex();
			
			if (iIndex < 0) {
				int iOldMaxCount = getMaxFileNodeCount();
				MCPubFileNode[] temp = new MCPubFileNode [getMaxFileNodeCount() + 10];
				System.arraycopy(m_CacheFileNode, 0, temp, 0, m_CacheFileNode.length);
				m_CacheFileNode = temp;
				temp = null;
				setMaxFileNodeCount(getMaxFileNodeCount() + 10);
				for (int i = iOldMaxCount; i < getMaxFileNodeCount(); ++i) {
					m_CacheFileNode[i] = new MCPubFileNode();
					m_CacheFileNode[i].setIndex((short)i);
				}
				iIndex = iOldMaxCount;
				bIsReDataAndIndex = true;
			}

			bufIndexTemp = new byte[iEveIndexLen];
			// 读取返回值作为下一次读取的位置
			lIndexOffset = getIndexFile().Read(bufIndexTemp, lIndexOffset, iEveIndexLen);
			if (lIndexOffset > 0) {
				m_CacheFileNode[iIndex] = (MCPubFileNode)MCTranslate.ByteToObject(bufIndexTemp);
				MCPubFileNode objFileNode = m_CacheFileNode[iIndex];
				if (objFileNode.getIsAck() || objFileNode.getMsgLen() <= 0) {
					if (objFileNode.getMsgID() == 0) {
						break;
					} else {
						if (objFileNode.getIsAck()) {
							if (getInitMaxMsgNo() < objFileNode.getMsgID()) {
								setInitMaxMsgNo(objFileNode.getMsgID());
							}
						}
					}
				} else {
					if (getInitMaxMsgNo() < objFileNode.getMsgID()) {
						setInitMaxMsgNo(objFileNode.getMsgID());
					}
					
					objFileNode.setIndex((short)iIndex);
					getMapMsgToFile().put(objFileNode.getMsgID(), objFileNode);
					setWriteFileIndex(getWriteFileIndex() + 1);
				}
			} else {
				break;
			}
		}

		if (getWriteFileIndex() < getMaxFileNodeCount()) {
			for (int i = iIndex; i < getMaxFileNodeCount(); ++i) {
				m_CacheFileNode[i] = new MCPubFileNode();
				m_CacheFileNode[i].setIndex((short)i);
				WriteIndex2File(m_CacheFileNode[i], m_CacheFileNode[i].getIndex());
			}
			
			bIsReDataAndIndex = true;
		}
		
		if ( bIsReDataAndIndex ) {
			MCFile objNewFileIndex = new MCFile();
			String strNewFileName = getDataDir() + "/temp-index.dat";
			objNewFileIndex.Create(strNewFileName);
			int iTempCount = 0;
			for (; iTempCount < getMaxFileNodeCount(); ++iTempCount){
				long lRet = objNewFileIndex.Append(MCTranslate.ObjectToByte(m_CacheFileNode[iTempCount]));
				if (lRet < 0){
					break;
				}
			}
			objNewFileIndex.Close();
			
			if (iTempCount == getMaxFileNodeCount()) {
				getIndexFile().Close();
				objNewFileIndex.ReName(getIndexFile());
				setIndexFile(objNewFileIndex);
			} else {
				objNewFileIndex.Delete();
			}
		}

		ReDataAndIndex();
	}
	
	// 将所有未应答的消息重新写入数据文件，删除废弃消息
	private void ReDataAndIndex() throws IOException
	{
		int iDataFileIndex = 0;			// 当前数据文件索引
		int iWriteOffsetInFile = 0;		// 当前文件的写入位置
		String strTempFileName = getDataDir() + "/temp-" + String.valueOf(iDataFileIndex) + ".data";
		MCFile objTempDataFile = new MCFile();
		
		if (!objTempDataFile.Create(strTempFileName)){
			return;
		}
		
		for (int i = 0; i < getMaxFileNodeCount(); ++i){
			MCPubFileNode objFileNode = m_CacheFileNode[i];
			if (objFileNode.getIsAck() || objFileNode.getMsgLen() <= 0){				// 无效的消息索引
				continue;
			}else {	
				int iDataOffset = objFileNode.getDataOffset();
				int iDataLen = objFileNode.getMsgLen();
				short iCurrentFileIndex = objFileNode.getFileIndex();

				if (iWriteOffsetInFile + iDataLen > MAX_FILE_LENGTH) {
					iDataFileIndex += 1;
					strTempFileName = getDataDir() + "/temp-" + String.valueOf(iDataFileIndex) + ".data";
					objTempDataFile.Close();
					
					if (objTempDataFile.Create(strTempFileName)) {
						iWriteOffsetInFile = 0;
					} else {
						continue;
					}
				}
				
				String strCurrentDataFileName = getDataDir() + "/" + getTopicName() + "-CacheMesage-" + String.valueOf(iCurrentFileIndex) + ".data";
				MCFile objCurrentDataFile = new MCFile();
				if (objCurrentDataFile.Open(strCurrentDataFileName)) {
					byte[] bufRead = new byte[iDataLen];
					if (objCurrentDataFile.Read(bufRead, iDataOffset, iDataLen) < 0){
						objFileNode.setIsAck(true);
						WriteIndex2File(objFileNode, objFileNode.getIndex());
						objCurrentDataFile.Close();
						continue;
					}
					
					if (objTempDataFile.Append(bufRead) < 0){
						objCurrentDataFile.Close();
						continue;
					}
					
					objFileNode.setDataOffset(iWriteOffsetInFile);
					objFileNode.setFileIndex((short)iDataFileIndex);
					iWriteOffsetInFile += iDataLen;
					objCurrentDataFile.Close();
					WriteIndex2File(objFileNode, objFileNode.getIndex());
				}
			}
		}
		
		objTempDataFile.Close();
		getDataFile().Close();

		int iMaxIndex = 0;
		File file = new File(getDataDir() + "/");
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) {
				String strFileFullName = getDataDir() + "/" + files[i].getName();
				if (strFileFullName.contains(getTopicName() + "-CacheMesage-")){
					files[i].delete();
				}
			}
		}
		
		file = new File(getDataDir() + "/");
		files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) {
				String strFileFullName = getDataDir() + "/" + files[i].getName();
				if (strFileFullName.contains("temp-")) {
					int iPosDataEnd = strFileFullName.indexOf(".data");
					int iPosTempBegin = strFileFullName.indexOf("temp-");
					int iNumberLen = iPosDataEnd-iPosTempBegin-5;
					if (iPosDataEnd >= 0 && iPosTempBegin >= 0 && iNumberLen > 0){
						String strIndex = strFileFullName.substring(iPosTempBegin+5, iPosTempBegin+5+iNumberLen);
						int iIndex = Integer.parseInt(strIndex);
						if (iIndex > iMaxIndex) {
							iMaxIndex = iIndex;
						}
						
						String strNewFileName = getDataDir() + "/" + getTopicName() + "-CacheMesage-" + String.valueOf(iIndex) + ".data";
						File objTempNewFile = new File(strNewFileName);
						files[i].renameTo(objTempNewFile);
					}
				}
			}
		}
		
		setFileIndex((short)(iMaxIndex));
		setDataFileName(getDataDir() + "/" + getTopicName() + "-CacheMesage-" + String.valueOf(getFileIndex()) + ".data");
		MCFile objCurrentNewDataFile = new MCFile();
		objCurrentNewDataFile.Open(getDataFileName());
		setDataFile(objCurrentNewDataFile);
		setMsgDataLen((int)getDataFile().getFilePointer());
	}

	// 调用者确保
	// 获取空闲节点，查找规则是从当前写入位置开始，写入位置到数组结束，然后从数组头从头到当前写入位置结束
	private int GetFreeNodeIndex()
	{
		if (getWriteFileIndex() < getMaxFileNodeCount()){
			return getWriteFileIndex();
		}else{
			int i = getWriteFileIndex() % getMaxFileNodeCount();
			int iBegin = i;
			do{
				if (m_CacheFileNode[i].getIsAck()){
					int iMsgNo = m_CacheFileNode[i].getMsgID();
					if (getMapMsgToFile().containsKey(iMsgNo)){
						getMapMsgToFile().remove(iMsgNo);
					}
					
					return i;
				}
				
				i = (i+1) % getMaxFileNodeCount();
			}while (i != iBegin);
		}
		
		return -1;
	}

	public String getTopicName() {
		return m_strTopicName;
	}

	public void setTopicName(String m_strTopicName) {
		this.m_strTopicName = m_strTopicName;
	}

	public String getDataFileName() {
		return m_strDataFileName;
	}

	public void setDataFileName(String m_strDataFileName) {
		this.m_strDataFileName = m_strDataFileName;
	}

	public String getIndexFileName() {
		return m_strIndexFileName;
	}

	public void setIndexFileName(String m_strIndexFileName) {
		this.m_strIndexFileName = m_strIndexFileName;
	}
	
	public MCFile getDataFile() {
		return m_DataFile;
	}

	public void setDataFile(MCFile m_DataFile) {
		this.m_DataFile = m_DataFile;
	}

	public MCFile getIndexFile() {
		return m_IndexFile;
	}

	public void setIndexFile(MCFile m_IndexFile) {
		this.m_IndexFile = m_IndexFile;
	}
	
	public int getMsgDataLen()
	{
		return m_iMsgDataLen;
	}
	
	public void setMsgDataLen(int iMsgDataLen)
	{
		m_iMsgDataLen = iMsgDataLen;
	}

	public int getMaxFileNodeCount() {
		return m_iMaxFileNodeCount;
	}

	public void setMaxFileNodeCount(int m_iMaxFileNodeCount) {
		this.m_iMaxFileNodeCount = m_iMaxFileNodeCount;
	}

	public short getFileIndex() {
		return m_sFileIndex;
	}

	public void setFileIndex(short m_sFileIndex) {
		this.m_sFileIndex = m_sFileIndex;
	}
	
	public int getWriteFileIndex() {
		return m_iWriteFileIndex;
	}

	public void setWriteFileIndex(int m_iWriteFileIndex) {
		this.m_iWriteFileIndex = m_iWriteFileIndex;
	}
	
	public HashMap<Integer, MCPubFileNode> getMapMsgToFile() {
		return m_mapMsgToFile;
	}

	public void setMapMsgToFile(HashMap<Integer, MCPubFileNode> mapMsgToFile) {
		this.m_mapMsgToFile = mapMsgToFile;
	}
	
	public int getInitMaxMsgNo() {
		return m_iInitMaxMsgNo;
	}

	public void setInitMaxMsgNo(int m_iInitMaxMsgNo) {
		this.m_iInitMaxMsgNo = m_iInitMaxMsgNo;
	}
	
	public String getDataDir() {
		return m_strDataDir;
	}

	public void setDataDir(String m_strDataDir) {
		this.m_strDataDir = m_strDataDir;
	}
}
