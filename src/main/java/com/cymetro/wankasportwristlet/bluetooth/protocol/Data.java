/*
 * Outgoing message that split cuts into Blocks of at most 240 bytes, which is fifteen 16-byte
 * packets, the largest count a block's 4-bit field holds. Each block records its 0-based position
 * in flag and the block total in index, and isLastBlock reads these back.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Data extends Command{

	public Data() {
		super();
	}

	public Data(short cmdType, short dataType, byte[] bs) {
		super(cmdType, dataType, bs);
	}

	public static Data create(short cmdType, short dataType, byte[] bs){
		Data data = new Data(cmdType, dataType, bs);
		return data;
	}

	@Override
	public List<Command> split() {
		List<Command> commands = new ArrayList<Command>();
		
		// 分包
		int payloadLen = payload == null?0:payload.length;
		int startIndex = 0;
		// Example: 500 bytes give 3 blocks of 240, 240 and 20 bytes, with flags 0 to 2 and index
		// 3.
		int blockNumber = payloadLen / 240 + (payloadLen % 240 > 0 ? 1 : 0);
		while (blockNumber > 0 && payloadLen > 0) {
			
			int datatLen = Math.min(240, payloadLen);
			payloadLen -= datatLen;
			
			byte[] nb = new byte[datatLen];
			System.arraycopy(payload, startIndex * 240, nb, 0, datatLen);
			
			Block block = new Block(cmdType, dataType, nb);
			block.setFlag(startIndex);
			block.setIndex(blockNumber);
			block.setDestAddress(destAddress);
			block.getExtras().putAll(extras);
			block.setSubType(this.getSubType());
			commands.add(block);
			startIndex++;
		}
		// An empty or null payload still yields one block with flag 0 and index 1, so the message
		// goes out as a header with no data.
		if (commands.size()==0){
			Block block = new Block(cmdType, dataType, null);
			block.setFlag(0);
			block.setIndex(blockNumber + 1);
			block.setDestAddress(destAddress);
			block.getExtras().putAll(extras);
			block.setSubType(this.getSubType());
			commands.add(block);
		}
		return commands;
	
	}

	@Override
	public byte[] encode() {
		return null ;
	}

	/**
	 * True when flag ≥ index − 1, for example flag 2 of 3, or the single block of an empty
	 * message.
	 */
	public boolean isLastBlock(Command packet){
		Block block = (Block)packet;
		return block.getFlag() >= (block.getIndex()-1);
	}

	@Override
	public String toString() {
		String str = super.toString();
		String payloadStr = "null";
		if(payload !=null){
			payloadStr = Arrays.toString(payload);
		}
		str += "  payload:"+ payloadStr;
		return str;
	}

	@Override
	public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Data)) {
            return false;
        }
        Data other = (Data) o;
        return this.dataType == other.dataType && this.cmdType == other.cmdType;
    }

	@Override
	public int hashCode() {
		return 31 * cmdType + dataType;
	}

}
