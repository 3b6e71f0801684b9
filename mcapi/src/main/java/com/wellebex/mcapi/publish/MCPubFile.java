/*
 * Keeps a topic's published messages on disk so they can be read back by message number until
 * acknowledged. Message bytes are appended to data files of at most 1024 MB each. An index file
 * holds one fixed-size record per slot, telling where each message lives and whether it was acked.
 * The in-memory slot array and the number-to-node map mirror that index. WriteMsg takes a slot
 * from GetFreeNodeIndex, appends bytes through WriteData2File and persists the slot through
 * WriteIndex2File; AckMsg marks a slot reusable and GetMsg reads the bytes back. When files
 * already exist, the constructor runs RecoveryFromFile, which rebuilds the slots and the highest
 * message number and then calls ReDataAndIndex to copy unacked messages into freshly packed data
 * files.
 */
package com.wellebex.mcapi.publish;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.util.MCFile;
import com.wellebex.mcapi.util.MCTag;
import com.wellebex.mcapi.util.MCTranslate;
import com.wellebex.t2sdk.common.share.event.CommonEvent_1;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/***
 * 消息缓存机制（发布者）
 *  缓存技术和数据读写技术
 *
 */
public class MCPubFile {
	/**
	 * 发布主题名
	 */
	private String  m_strTopicName=null;
	
	/**
	 * 数据文件名规则{m_strTopicName}-CacheMesage-{index}.data  index:根据文件大小进行自增长
	 */
	private String  m_strDataFileName=null;
	/**
	 * 索引文件名规则 m_strTopicName-CacheMesageindex.inx
	 */
	private String  m_strIndexFileName=null;
	
	/**
	 * 数据文件句柄
	 */	
	private MCFile  m_DataFile=null;
	/**
	 * 索引文件句柄
	 */	
	private MCFile  m_IndexFile=null;
    /**
     * 记录消息数据文件长度（每个数字文件的最大是1G）
     */
    private int     m_iMsgDataLen=0;	
    /**
     * 节点的最大个数
     */
	private int m_iMaxFileNodeCount=0;
	
	/**
	 * 当前数据文件序号，自增，从消息文件中恢复得来
	 */
	private short   m_sFileIndex=0;
	/**
	 * 节点数组
	 */
	public MCPubFileNode[]  m_CacheFileNode=null;
	
    /**
     * 所存索引位置（自增 从0开始）
     */
    private int      m_iWriteFileIndex=0;	

    /**
     * 读写锁
     */
	private final byte[] m_lockWrite = new byte[0]; 
	
	/**
	 *  Map 消息号和节点 key:消息号 value:节点
	 */
	private HashMap<Integer, MCPubFileNode> m_mapMsgToFile=null;
	/**
	 *  记录初始最大的消息号（从消息文件中恢复得来）
	 */
	private int  m_iInitMaxMsgNo=0;

	/**
	 * Directory for the data, index and temp files; every path is built as this value plus "/"
	 * plus a file name.
	 */
	private  String  m_strDataDir=null;

    
    /**
     * 缓存文件最大为1024MB
     */
    public final static int MAX_FILE_LENGTH=1073741824;

    

	
	
/***
 *  消息缓存机制构造函数
 * @param argMaxFileNodeCount 最大节点的个数
 * @param argTopicName     主题名称
 * @param mcdatadir     目录
 * @param MaxMsgNo     初始最大消息号
 * @throws MCPublishException 
 */
	public MCPubFile(int argMaxFileNodeCount, String argTopicName, String mcdatadir,int MaxMsgNo) throws MCPublishException{
		// The constructor either starts with empty files or rebuilds its state from the existing
		// index and data files. MaxMsgNo is only a starting value, and recovery may raise it.
		int i;
		
		//消息缓存初始化
		
		setDataDir(mcdatadir);
		setWriteFileIndex(0);
		// Recovery raises this to the highest message id it finds in the index, acked or not, so
		// callers can continue numbering after it.
		setInitMaxMsgNo(MaxMsgNo);
		
		setFileIndex((short)0);    //文件的数据
		setTopicName(argTopicName);
		// Data file number 0 comes first; for dir "/d" and topic "T" the path is
		// "/d/T-CacheMesage-0.data". Recovery may later switch to the highest-numbered file.
		setDataFileName(getDataDir() + "/" +  getTopicName() + "-CacheMesage-" + String.valueOf(getFileIndex()) + ".data");
		setIndexFileName(getDataDir() + "/" +  getTopicName() + "-CacheMesageindex.inx" );
		setDataFile(null);
		setIndexFile(null);
		
		setMsgDataLen(0);
		setMaxFileNodeCount(argMaxFileNodeCount);
		
		
		setMapMsgToFile(new HashMap<Integer, MCPubFileNode>());       //消息到文件的映射
			
		boolean bNewFile=false;
		// One node per slot; WriteMsg and recovery can later enlarge this array ten slots at a
		// time.
		m_CacheFileNode=new MCPubFileNode[getMaxFileNodeCount()];
		MCFile datafile=new MCFile();
		MCFile indexfile=new MCFile();

       //第一次创建数据文件与索引文件
		try {
			// If the data file cannot be opened it is created, and the whole cache counts as new,
			// so no index is read.
			if(!datafile.Open(getDataFileName())){
				if(datafile.Create(getDataFileName())){
					bNewFile=true;
				}
			}
			
			setDataFile(datafile);
			
			//第一次创建索引文件，如果创建失败就调整位bNewFile重新初始化
			if( bNewFile)     
			{
				if( indexfile.Create(getIndexFileName()))
				  setIndexFile(indexfile);     
			}
          else
           {
			// A data file without a readable index cannot be recovered, so both files are created
			// again and treated as new.
			if(!indexfile.Open(getIndexFileName())){         
				if((datafile.Create(getDataFileName()))
						&&(indexfile.Create(getIndexFileName()))){
					bNewFile=true;
					setDataFile(datafile);
					setIndexFile(indexfile);
				}
			}else
			  setIndexFile(indexfile);
		  }
		} catch (IOException e) {
			throw new MCPublishException("文件创建或打开失败！");
		}
		
		
		if(bNewFile){//初次运行文件未创建，新建数据和索引文件
			// Writes one blank record per slot in slot order, so record i sits at offset i times
			// the record length, as WriteIndex2File expects.
			for(int j=0;j<getMaxFileNodeCount();j++){
				m_CacheFileNode[j]=new MCPubFileNode();
				m_CacheFileNode[j].setIndex((short)j);
				try {
					getIndexFile().Append(MCTranslate.ObjectToByte(m_CacheFileNode[j]));//保存
				} catch (IOException e) {
					throw new MCPublishException("初始化索引文件文件失败！");
				}
			}
		}else{//恢复
			
			// Every slot first gets a blank node, so slots that recovery does not fill still hold
			// valid objects.
			for( i=0;i<getMaxFileNodeCount();i++){
				m_CacheFileNode[i]=new MCPubFileNode();
				m_CacheFileNode[i].setIndex((short)i);
			}
			try {
				RecoveryFromFile();//恢复，m_iInitMaxMsgNo为上次的消息号
			} catch (IOException e) {
				throw new MCPublishException("从文件中恢复失败！");
			} catch (ClassNotFoundException e) {
				throw new MCPublishException("从文件中恢复过程中，字节流转化对象为失败！");
			}
		}
		
	}
	
	
	
	
	
	/**
	 * Unknown numbers are ignored, and the result is true either way; only an IOException signals
	 * a failed write. Acking just flags the node and persists its record. The message bytes and
	 * the map entry stay, so GetMsg still finds the message until GetFreeNodeIndex reuses the
	 * slot.
	 */
	public synchronized boolean AckMsg(int argMsgNo) throws IOException{
		if(getMapMsgToFile().containsKey(argMsgNo)){
			MCPubFileNode node=getMapMsgToFile().get(argMsgNo)  ;
			node.setIsAck(true);
			
			WriteIndex2File(node,node.getIndex());         //重新写入一次索引文件
		}
		return true;
	}
	
	
	
	/**
	 * 新增
	 * 
	 * @param event
	 * @param argByForce
	 * @return boolean 是否可以写入 假若m_CacheFileNode里面满了要根据标记位添加用以2次扩容才可以顺利写入
	 *@throws IOException 
	 */
	public synchronized boolean WriteMsg(IEvent event, boolean argByForce) throws IOException{
		// The message id comes from the event attribute and keys the map; a repeated id makes the
		// map point at the newest node.
		int iMsgNo=(int)event.getIntegerAttributeValue(MCTag.TAG_MCMSG_ID);
		int index=GetFreeNodeIndex();
		int preIndex;
		
		// No slot is free and every slot is unacked. Without force the message is refused. With
		// force the array grows by ten blank slots and the first new one is used; for example, 20
		// slots become 30 and index 20 is taken.
		if(index<0){
			if(!argByForce)
				return false;//不能覆盖，无法写入
			
			preIndex=getMaxFileNodeCount();
			MCPubFileNode[] m_CacheFileNode_tmp=new MCPubFileNode[getMaxFileNodeCount()+10];
			System.arraycopy(m_CacheFileNode,0,m_CacheFileNode_tmp,0,m_CacheFileNode.length);
			m_CacheFileNode=m_CacheFileNode_tmp;
			m_CacheFileNode_tmp=null;
			setMaxFileNodeCount(getMaxFileNodeCount()+10);
			for(int i=preIndex;i<getMaxFileNodeCount();i++){
				m_CacheFileNode[i]=new MCPubFileNode();
				m_CacheFileNode[i].setIndex((short)i);
			}
			index=preIndex;
		}

		//写入缓存文件并获取偏移量
		//Write2File 1024MB
		int   iDataLen=0;
		long IOffSet=0;
		byte[] buff = null;
		try{
			// The event must be a CommonEvent_1 packed as GBK. Any exception while packing returns
			// false before anything is written.
			buff = ((CommonEvent_1)event).packAllAttributes("GBK");
			iDataLen=buff.length;
		}catch( Exception e)
		{
			  iDataLen=0;		
			  return false;
		}
		
		// Data is written before the node is touched, so a failed data write leaves the slot and
		// the index as they were.
		IOffSet=WriteData2File(buff,buff.length);
		if( IOffSet <0)
		{
			return false;
		}
		
		//更新索引数组并写入索引文件
		m_CacheFileNode[index].setIsAck(false);
		// getFileIndex() is read after WriteData2File, so it already reflects any switch to the
		// next data file.
		m_CacheFileNode[index].setFileIndex(getFileIndex());
		m_CacheFileNode[index].setDataOffset((int)IOffSet);
		m_CacheFileNode[index].setMsgLen(iDataLen);
		m_CacheFileNode[index].setMsgID(iMsgNo);
		
		// The map entry is added only after the index record is persisted, so the map holds only
		// messages whose records reached the index file.
		if(!WriteIndex2File(m_CacheFileNode[index],index)){
			return false;
		}
		//循环队列
		getMapMsgToFile().put(iMsgNo, m_CacheFileNode[index]); //更新消息号与节点方便查找与写入索引文件
		// The write count also sets where GetFreeNodeIndex starts searching once all slots have
		// been used.
		setWriteFileIndex(getWriteFileIndex()+1);              //打上已经写了多少个索引的标记位
		return true;
	}
	
	
	/**
	 * 检索消息
	 * @param argMsgNo
	 * @param argTopicName
	 * @return
	 */
	public synchronized IEvent GetMsg(int argMsgNo,String argTopicName) throws Exception{
		// Returns null if the number is unknown, the data file does not open, or the read returns
		// zero or less.
		if(getMapMsgToFile().containsKey(argMsgNo)){
			MCPubFileNode pInx=getMapMsgToFile().get(argMsgNo);
			MCFile  pFile=new MCFile();
			// A separate handle is opened for each call, so reading does not use the writer's data
			// file. The path is built from argTopicName, which must be the topic this cache writes
			// under.
			boolean bOpen=pFile.Open(getDataDir() + "/" +  argTopicName + "-CacheMesage-" + String.valueOf(pInx.getFileIndex())+".data");
			if(bOpen){
				try{
					//移动到要读的位置
					int nOffset=pInx.getDataOffset();
					int msgLen=pInx.getMsgLen();
					byte[] buff = new byte[msgLen];
					if(pFile.Read(buff,nOffset,msgLen)>0){
						IEvent event=new CommonEvent_1(buff,"GBK");
						return event;
					}
				}finally{
					// The handle is closed even if building the event from the bytes throws.
					pFile.Close();
				}
			}
		}
		return null;
	}
	
	
	/**
	 *  写入数据文件
	 * @param  buff 数据包
	 * @param  dataLen 数据包长度
	 **/
	private long WriteData2File(byte[] buff,int dataLen) throws IOException{
		// The file switches when the new bytes would pass MAX_FILE_LENGTH. For example, with
		// 1073741000 bytes used and 1000 more to write, the total of 1073742000 exceeds
		// 1073741824, so the file number goes up by one and the message is written at offset 0 of
		// a new file.
		long offset=-1;
		if(getMsgDataLen()+dataLen>MAX_FILE_LENGTH){
			//超过最大长度，切换到下一个数据文件
			getDataFile().Close();
			setMsgDataLen(0);
			setFileIndex((short)(getFileIndex()+1));
			setDataFileName(getDataDir() + "/" +  getTopicName() + "-CacheMesage-" + String.valueOf(getFileIndex()) + ".data");
			
			MCFile datafile=new MCFile();
			datafile.Create(getDataFileName());		
			setDataFile(datafile);
		}
		
		  // The offset is the count of bytes already used in the current file. It never exceeds
		  // MAX_FILE_LENGTH, so WriteMsg can store it in an int.
		  offset=getMsgDataLen();
		// The used length grows only on success, so after a failed write the next message is
		// written at the same offset.
		if(!getDataFile().Write(buff,offset))
			offset=-1;
		else
			setMsgDataLen(getMsgDataLen()+dataLen);
		return offset;
	}
	
	
	/** 将节点写入索引文件中对应的位置
	 *@param pubNode 消息文件节点
	 *@param index 节点序号
	 * @throws IOException 
	 */
	private boolean WriteIndex2File(MCPubFileNode pubNode,int index) throws IOException{
		// Every serialized node is assumed to have the same length, which makes slot i start at i
		// times that length; with 100-byte records, slot 3 is written at offset 300.
		byte[] buff = MCTranslate.ObjectToByte(pubNode);
		boolean  result=false;
		int objLen=buff.length;
		// If serialization yields no bytes, the method returns false and the file is left
		// unchanged.
		if(objLen<=0){
			return result;
		}
		
		int offset=index*objLen;
		result=getIndexFile().Write(buff,offset);
		return result;
	}
	
	
	/**
	 * 从清单中恢复
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	private void RecoveryFromFile() throws IOException, ClassNotFoundException{
		// Reads index records one by one and packs unacked messages into slots 0, 1, 2 and so on.
		// For example, the records [unacked 5, acked 6, unacked 7] leave 5 in slot 0 and 7 in slot
		// 1, the write count at 2 and the max id at 7.
		boolean bWriteIndexFile=false;
		int index=0;
		long pos=0; 						//读取节点文件的当前位置
		// The record size is taken from a blank node, so stored records must serialize to this
		// same length.
		int ObjLen=MCTranslate.ObjectToByte(new MCPubFileNode()).length;
		
		while(!getIndexFile().IsFileEnd()) {
			// During recovery the write count rises only for kept messages, so this returns the
			// next packed slot. An acked record read into that slot is overwritten by the next
			// record.
			index=GetFreeNodeIndex();
			
			//m_CacheFileNode扩容操作
			if(index<0){
				int preIndex=getMaxFileNodeCount();
				MCPubFileNode[] m_CacheFileNode_tmp=new MCPubFileNode[getMaxFileNodeCount()+10];
				System.arraycopy(m_CacheFileNode,0,m_CacheFileNode_tmp,0,m_CacheFileNode.length);
				m_CacheFileNode=m_CacheFileNode_tmp;
				m_CacheFileNode_tmp=null;
				setMaxFileNodeCount(getMaxFileNodeCount()+10);
				
				for(int i=preIndex;i<getMaxFileNodeCount();i++){
					m_CacheFileNode[i]=new MCPubFileNode();
					m_CacheFileNode[i].setIndex((short)i);
				}
				index=preIndex;
				bWriteIndexFile=true;   //扩容设置为true
			}

			
			
			byte[] buff = new byte[ObjLen];
			// The value Read returns is used as the position of the next read; zero or less ends
			// the scan.
			if((pos=getIndexFile().Read(buff,pos,ObjLen))<=0) //pos当前位置
				break;		
		
		
			m_CacheFileNode[index]=(MCPubFileNode)MCTranslate.ByteToObject(buff);
			MCPubFileNode pubNode =m_CacheFileNode[index];
			// A message is kept only if it is unacked and has data. Its index is reset to the slot
			// it now occupies, which may differ from the index stored on disk.
			if(pubNode.getIsAck()==false&&pubNode.getMsgLen()>0){//恢复未确认的消息
				if(getInitMaxMsgNo()<pubNode.getMsgID())
					setInitMaxMsgNo(pubNode.getMsgID());
				pubNode.setIndex((short)index);
				getMapMsgToFile().put(pubNode.getMsgID(), pubNode);
				setWriteFileIndex(getWriteFileIndex()+1);
			}else{
				// A record with id 0 is a blank slot and ends the scan. Acked records still raise
				// the max id so new ids continue past them.
				if(pubNode.getMsgID()==0)
					break;
				else if(pubNode.getIsAck()&&getInitMaxMsgNo()<pubNode.getMsgID())
					setInitMaxMsgNo(pubNode.getMsgID());
			}
		}
		//设置扩容数数组后面的点位
		if(getWriteFileIndex()<getMaxFileNodeCount()){//初始化新增的索引位
			for(int k=getWriteFileIndex();k< getMaxFileNodeCount();k++){
					m_CacheFileNode[k]=new MCPubFileNode();
		    		m_CacheFileNode[k].setIndex((short)k);
		    		WriteIndex2File(m_CacheFileNode[k],m_CacheFileNode[k].getIndex());
			}
			bWriteIndexFile=true; //已经写入到文件
		}
		if(bWriteIndexFile){   //重写整个索引文件，避免恢复时ObjLen对不齐
			MCFile indexfiletemp=new MCFile();
	
			// The rewrite goes to temp-index.dat first; the old index is closed and replaced only
			// if every record was appended.
			indexfiletemp.Create(getDataDir() + "/temp-index.dat");
			int  f=0;
			 // The loop stops at the first failed Append, so f below the slot count means the temp
			 // file is incomplete and is deleted.
			 for(f=0 ; f < getMaxFileNodeCount() && indexfiletemp.Append(MCTranslate.ObjectToByte(m_CacheFileNode[f])) >= 0  ;f++ );
			 indexfiletemp.Close();
			if(f==getMaxFileNodeCount()){
				getIndexFile().Close();//关闭原索引文件
				indexfiletemp.ReName(getIndexFile());
			    setIndexFile(indexfiletemp);
			}else{
				indexfiletemp.Delete();
			}
		}
		// Runs after the slots are final, because it copies data according to each node's file
		// number, offset and length.
		ReDataAndIndex(); //对数据进行重新整合
	}


	
	
	/** 读取数据并整理
	 * @throws IOException 
	 @return void
	 */
	    private void ReDataAndIndex() throws IOException{
		// Copies each unacked message into temp-N.data files packed from offset 0, repoints its
		// node and record, then replaces the old data files. For example, messages of 10 and 20
		// bytes land at offsets 0 and 10 of temp-0.data.
		int tempFileIndex=0;
		int nDataTempIndex=0;
		
		String tmpFileName=getDataDir()+"/"+ "temp-"+String.valueOf(tempFileIndex)+ ".data";
		
		MCFile fileTmp=new MCFile();
		boolean bOpen=fileTmp.Create(tmpFileName);//创建成功，bopen为true进去循环
		// If the first temp file cannot be created, the method returns before anything is deleted,
		// and the old data files stay in use.
		if(!bOpen){
			return;		
		}
		
		for(int i=0;i<getMaxFileNodeCount();i++){
			MCPubFileNode pIdx=m_CacheFileNode[i];
			
			// Acked and blank slots are skipped, so their bytes do not survive the rebuild.
			if(pIdx.getIsAck() ||  pIdx.getMsgLen()<=0){
             continue;			          
			}
			
			int offset=pIdx.getDataOffset();
			int msgLen=pIdx.getMsgLen();
			int fileindex=pIdx.getFileIndex();
			
			// Uses the same 1024 MB limit as WriteData2File, moving to the next temp file when
			// this message would not fit in the current one.
			if(nDataTempIndex+msgLen>MAX_FILE_LENGTH){
				tempFileIndex++;
				tmpFileName=getDataDir() + "/" +  "temp-"+String.valueOf(tempFileIndex)+ ".data";
				fileTmp.Close();
				bOpen=fileTmp.Create(tmpFileName);
				if(!bOpen){
					continue;
				}
				nDataTempIndex=0;
			}
			
			String fileName=getDataDir() + "/" +  getTopicName()+ "-CacheMesage-" + String.valueOf(fileindex)+".data";		
			MCFile dataFile=new MCFile();
			bOpen=dataFile.Open(fileName);//打开读取的文件


					
			if(bOpen){
				
				byte[] buff = new byte[msgLen];
				// A message that cannot be read is marked acked and persisted, so later recovery
				// and reuse treat it as done.
				if(dataFile.Read(buff,offset,msgLen)<0){
					pIdx.setIsAck(true);
					WriteIndex2File(pIdx,pIdx.getIndex());
					dataFile.Close();
					continue;
				}
					
					if(fileTmp.Append(buff)<0){
					
						dataFile.Close();
						continue;
					}
				
				// The node is repointed only after the append succeeds; the offset is the number
				// of bytes already in this temp file.
				pIdx.setDataOffset(nDataTempIndex);
				pIdx.setFileIndex((short)tempFileIndex);
				nDataTempIndex+=msgLen;
				dataFile.Close();
				// Each record is persisted as its message moves, so the on-disk index matches the
				// new layout.
				WriteIndex2File(pIdx,pIdx.getIndex());
			}
		}
		fileTmp.Close();
		// The writer's data file is closed before the deletion below removes it.
		getDataFile().Close();
		int   LastFileIndex=0;
		// Every file whose name starts with "{topic}-CacheMesage-" is deleted here, so all surviving
		// data must already be copied into the temp files above.
		File   dir=new File(getDataDir()+"/");     //删除原有的数据文件
		File[] files=dir.listFiles();
		for(int i=0;i<files.length;i++){
			if(!files[i].isDirectory()){
				String  strFlag = getTopicName()+"-CacheMesage-";			
				if( files[i].getName().startsWith(strFlag)){
					files[i].delete();	
				}
			}
		}			
		
		// Every temp-N.data file in the directory is renamed under this topic's name, whatever
		// created it.
		dir=new File(getDataDir()+"/");    //将临时文件改名为数据文件
		files=dir.listFiles();
		for(int i=0;i<files.length;i++){
			if(!files[i].isDirectory()){
				String fileName=getDataDir()+"/"+ files[i].getName();
				String  strFlag ="temp-";
				if(fileName.contains(strFlag)){
					int nDataPos = fileName.indexOf(".data");
					int nTempPos = fileName.indexOf("temp-");
					// The 5 is the length of "temp-". For "/d/temp-12.data", nTempPos is 3 and
					// nDataPos is 10, so nCount is 2 and the parsed number is "12".
					// "temp-index.dat" has no ".data", so it is skipped.
					int nCount  =nDataPos-nTempPos-5;
					if((nDataPos>=0)&&(nTempPos>=0)&&(nCount>0)){
						  String  fileIndex;
						  fileIndex  = fileName.substring(nTempPos+5,nTempPos+5+nCount);
						  
						  int   newFileIndex;
						  newFileIndex = Integer.parseInt(fileIndex);    //解析出临时文件序号
						  // The highest number becomes the active file, because it was the last
						  // one filled.
						  if( newFileIndex > LastFileIndex)
						  {
							  LastFileIndex =newFileIndex;
						  }
						  
						  String NewFileName = getDataDir() + "/" +  getTopicName() + "-CacheMesage-" + String.valueOf(newFileIndex) + ".data";
						  files[i].renameTo( new File( NewFileName) );				
						}
					}
				}
		}

		// If no temp file was renamed, LastFileIndex stays 0.
		setFileIndex((short)LastFileIndex);
		setDataFileName(getDataDir() + "/" +  getTopicName() + "-CacheMesage-" + String.valueOf(getFileIndex()) + ".data");
		MCFile file=new MCFile();
		file.Open( getDataFileName());
		setDataFile(file);
		// The file pointer after opening is taken as the bytes already used, and WriteData2File
		// appends from there.
		setMsgDataLen((int)getDataFile().getFilePointer());		
		
	}
	
	
	/**
	 * 得到下一个可写索引
	 * @return
	 */
	private int GetFreeNodeIndex(){
		// Slots are filled in order until the write count reaches the slot count. After that, a
		// circular scan starts at count mod size and takes the first acked slot; with 4 slots and
		// count 6 it checks 2, 3, 0, 1. If no slot is acked it returns -1.
		if(getWriteFileIndex()<getMaxFileNodeCount()){
			return getWriteFileIndex();
		}

		int inx=getWriteFileIndex()%getMaxFileNodeCount();
		int index=inx;
		do {
			if(m_CacheFileNode[index].getIsAck()){
				int msgNo=m_CacheFileNode[index].getMsgID();
				//已确认的节点可被覆盖，移除其消息号映射
				if(getMapMsgToFile().containsKey(msgNo)){
					getMapMsgToFile().remove(msgNo);
				}
				return index;
			}
			index=(index+1)%getMaxFileNodeCount();
		} while (index!=inx);		
		return -1;
	}
	public  String getTopicName() {
		return m_strTopicName;
	}
	public  void setTopicName(String argTopicName) {
		this.m_strTopicName = argTopicName;
	}
	public  String getDataFileName() {
		return m_strDataFileName;
	}
	public  void setDataFileName(String argDataFileName) {
		this.m_strDataFileName = argDataFileName;
	}
	public  String getIndexFileName() {
		return m_strIndexFileName;
	}
	public  void setIndexFileName(String argIndexFileName) {
		this.m_strIndexFileName = argIndexFileName;
	}
	public  MCFile getDataFile() {
		return m_DataFile;
	}
	public  void setDataFile(MCFile argDataFile) {
		this.m_DataFile = argDataFile;
	}
	public  MCFile getIndexFile() {
		return m_IndexFile;
	}
	public  void setIndexFile(MCFile argIndexFile) {
		this.m_IndexFile = argIndexFile;
	}
	public int getMsgDataLen() {
		return m_iMsgDataLen;
	}
	public void setMsgDataLen(int argMsgDataLen) {
		this.m_iMsgDataLen = argMsgDataLen;
	}
	public int getMaxFileNodeCount() {
		return m_iMaxFileNodeCount;
	}
	public void setMaxFileNodeCount(int argMaxFileNodeCount) {
		this.m_iMaxFileNodeCount = argMaxFileNodeCount;
	}
	public short getFileIndex() {
		return m_sFileIndex;
	}
	public void setFileIndex(short argFileIndex) {
		this.m_sFileIndex = argFileIndex;
	}
	
	public int getWriteFileIndex() {
		return m_iWriteFileIndex;
	}
	public void setWriteFileIndex(int argWriteFileIndex) {
		this.m_iWriteFileIndex = argWriteFileIndex;
	}

	public HashMap<Integer, MCPubFileNode> getMapMsgToFile() {
		return m_mapMsgToFile;
	}
	public void setMapMsgToFile(HashMap<Integer, MCPubFileNode> argMapMsgToFile) {
		this.m_mapMsgToFile = argMapMsgToFile;
	}
	public int getInitMaxMsgNo() {
		return m_iInitMaxMsgNo;
	}
	public void setInitMaxMsgNo(int argInitMaxMsgNo) {
		this.m_iInitMaxMsgNo = argInitMaxMsgNo;
	}
	public String getDataDir() {
		return m_strDataDir;
	}
	public void setDataDir(String argDataDir) {
		this.m_strDataDir = argDataDir;
	}		
}
