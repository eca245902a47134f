import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Settings and high scores, kept as one record in the record store of this name.
final class DataStream {
  String name;
  DataInputStream input;
  ByteArrayOutputStream bytes;
  DataOutputStream output;

  DataStream(String storeName) {
    name = storeName;
  }

  // how many bytes are stored; the reads then run through them in order
  final int readCount() {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      if(data == null)
        return 0;
      input = new DataInputStream(new ByteArrayInputStream(data));
      return data.length;
    } catch(Exception ex) {
      return 0;
    }
  }

  final byte readByte() {
    try {
      return input.readByte();
    } catch(Exception ex) {
      return 0;
    }
  }

  final int readInt() {
    try {
      return input.readInt();
    } catch(Exception ex) {
      return 0;
    }
  }

  final String readString(int length) {
    StringBuffer s = new StringBuffer();
    try {
      for(int i = 0; i < length; i++)
        s.append(input.readChar());
    } catch(Exception ex) {
    }
    return s.toString();
  }

  final void beginWrite() {
    bytes = new ByteArrayOutputStream();
    output = new DataOutputStream(bytes);
  }

  final void writeByte(byte b) {
    try {
      output.writeByte(b);
    } catch(Exception ex) {
    }
  }

  final void writeInt(int i) {
    try {
      output.writeInt(i);
    } catch(Exception ex) {
    }
  }

  // written at a fixed length: cut or padded with spaces
  final void writeString(String s, int length) {
    try {
      for(int i = 0; i < length; i++)
        output.writeChar(i < s.length() ? s.charAt(i) : ' ');
    } catch(Exception ex) {
    }
  }

  // stores what was written in place of what was there
  final void close() {
    input = null;
    if(output == null)
      return;
    try {
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(name, true);
      if(store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch(Exception ex) {
    }
    output = null;
    bytes = null;
  }
}
