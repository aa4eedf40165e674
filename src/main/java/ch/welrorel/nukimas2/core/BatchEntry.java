/*
 * Stores one queued batch job as a file that holds a length-prefixed serialized Project, followed
 * by the output path, an order number and a status name. The static save methods either write that
 * whole layout or patch only its trailing order and status. The constructor reads just the
 * trailing fields by skipping over the project bytes, and loadProject reads just those bytes back
 * into a Project. The instance keeps order and status in memory until save() writes them back.
 */
package ch.welrorel.nukimas2.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

public class BatchEntry {
	/**
	 * isRunnable treats NONE, CANCEL and ERROR as runnable and RUNNING, DONE and SKIP as not. The
	 * constant name is stored as text, so renaming a constant makes existing files unreadable.
	 */
	public enum Status {NONE, RUNNING, DONE, SKIP, CANCEL, ERROR}
	
	private final File _file;
	private long _order;
	private Status _status;
	private File _outputFile;
	
	public static void save(Project project, File file)
		throws IOException {
		// A new entry is ordered by the current time in milliseconds, so entries added later sort
		// after earlier ones.
		save(project, file, System.currentTimeMillis(), Status.NONE);
	}
	
	public static void save(Project project, File file, long order, Status status)
		throws IOException {
		ByteArrayOutputStream baos;
		ObjectOutputStream oos;
		byte[] buffer;
		
		baos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(baos);
		try {
			project.writeTo(oos);
		} finally {
			// Closing before toByteArray flushes the object stream's buffered data into baos.
			oos.close();
		}
		
		buffer = baos.toByteArray();
		DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(file, false));
		try {
			// The length prefix lets readers skip or extract the project bytes without
			// deserializing them.
			dataOut.writeInt(buffer.length);
			dataOut.write(buffer);
			dataOut.writeUTF(project.getOutputOptions().getFile().getAbsolutePath());
			dataOut.writeLong(order);
			dataOut.writeUTF(status.name());
		} finally {
			dataOut.close();
		}
	}
	
	public static void save(File file, long order, Status status)
		throws IOException {
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());
		
		RandomAccessFile raFile = new RandomAccessFile(file, "rw");
		try {
			int objSize = raFile.readInt();
			if (raFile.skipBytes(objSize) != objSize)
				throw new IOException("バッチ登録ファイルの更新に失敗しました。");
			
			// The output path is read only to move past it; the order and status that follow are
			// overwritten in place.
			raFile.readUTF();
			raFile.writeLong(order);
			raFile.writeUTF(status.name());
			
		} finally {
			raFile.close();
		}
	}
	
	public BatchEntry(File file)
		throws IOException, ClassNotFoundException {
		_file = file;
		
		DataInputStream dataIn = new DataInputStream(new FileInputStream(file));
		try {
			int objSize = dataIn.readInt();
			if (dataIn.skipBytes(objSize) != objSize)
				throw new IOException("バッチ登録ファイルの読み込みに失敗しました。");
			
			_outputFile = new File(dataIn.readUTF());
			_order = dataIn.readLong();
			_status = Status.valueOf(dataIn.readUTF());
			
		} finally {
			dataIn.close();
		}
	}
	
	public Project loadProject()
		throws IOException, ClassNotFoundException {
		byte[] buffer;
		
		DataInputStream dataIn = new DataInputStream(new FileInputStream(_file));
		try {
			buffer = new byte[dataIn.readInt()];
			
			if (dataIn.read(buffer) != buffer.length)
				throw new IOException("バッチ登録ファイルの読み込みに失敗しました。");
			
		} finally {
			dataIn.close();
		}
		
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buffer));
		try {
			return Project.readFrom(ois);
		} finally {
			ois.close();
		}
	}
	
	public File getOutputFile() {
		return _outputFile;
	}
	
	public long getOrder() {
		return _order;
	}
	
	public void setOrder(long order) {
		_order = order;
	}
	
	public Status getStatus() {
		return _status;
	}
	
	public void setStatus(Status status) {
		_status = status;
	}
	
	public boolean isRunnable() {
		return _status != Status.RUNNING && _status != Status.DONE && _status != Status.SKIP;
	}
	
	public void deleteFile() {
		_file.delete();
	}
	
	public void save()
		throws IOException {
		save(_file, _order, _status);
	}
}
