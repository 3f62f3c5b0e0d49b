/*
 * Keeps the .shp and .shx open for random access and the .dbf open through DBFWriter. addPoint
 * appends one record to each file, and close rewrites both headers with the final lengths and
 * bounding box. The constructor either reads the bounds of an existing .shp, so that appended
 * points extend them, or truncates both files and writes empty headers. The base name drops the
 * last four characters, so the given name must end in a dot and a three-letter extension.
 */
package com.lanveria.gis.dataconvert.shape;

import android.content.Context;

import com.lanveria.gis.utils.ContentsRegister;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes an ESRI point shapefile: the .shp points, the .shx index and the .dbf attributes side by
 * side, longitude and latitude in degrees. Opening a file that exists appends to it.
 */
public abstract class PointShapeWriter {
	
	private static final int HeaderLength = 100;
	/**
	 * Record number and content length, then shape type 1, X and Y.
	 */
	private static final int RecordLength = 28;
	private static final String[] Extensions = new String[] {".shp", ".shx", ".dbf"};
	
	private String m_filename;
	private String m_basename;
	private RandomAccessFile m_shp;
	private RandomAccessFile m_shx;
	private DBFWriter m_dbf;
	/**
	 * Xmin, Ymin, Xmax, Ymax of the points so far; null while there are none.
	 */
	private double[] m_box = null;
	
	protected PointShapeWriter(String filename, DBFField[] fields) throws IOException {
		m_filename = filename;
		m_basename = filename.substring(0, filename.length() - 4);
		m_shp = new RandomAccessFile(m_basename + ".shp", "rw");
		m_shx = new RandomAccessFile(m_basename + ".shx", "rw");
		// A .shp shorter than one header plus one record holds no points, so it is rebuilt from
		// scratch.
		if (m_shp.length() >= HeaderLength + RecordLength) {
			byte[] header = new byte[HeaderLength];
			m_shp.readFully(header);
			ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			m_box = new double[4];
			for (int n = 0; n < 4; n++) {
				m_box[n] = b.getDouble(36 + n * 8);
			}
		}
		else {
			m_shp.setLength(0);
			m_shx.setLength(0);
			writeHeader(m_shp);
			writeHeader(m_shx);
		}
		File dbf = new File(m_basename + ".dbf");
		// Measured before DBFWriter opens the file. Fields are set only for a new .dbf, and an
		// existing one keeps its own columns.
		boolean isNew = dbf.length() == 0;
		m_dbf = new DBFWriter(dbf);
		if (isNew) {
			m_dbf.setFields(fields);
		}
	}
	
	public String getFilename() {
		return m_filename;
	}
	
	protected void addPoint(double lon, double lat, Object[] attributes) throws IOException {
		long offset = m_shp.length();
		// Each .shx entry takes 8 bytes after the 100-byte header; e.g. a .shx of 116 bytes gives
		// record number 3.
		int number = (int) ((m_shx.length() - HeaderLength) / 8) + 1;
		// Record headers are big-endian, the point itself little-endian. Lengths count 16-bit words.
		ByteBuffer rec = ByteBuffer.allocate(RecordLength);
		// A content length of 10 words is the 20 bytes after the record header: the shape type and
		// two doubles.
		rec.putInt(number).putInt(10);
		rec.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(lon).putDouble(lat);
		m_shp.seek(offset);
		m_shp.write(rec.array());
		m_shx.seek(m_shx.length());
		// The index entry holds the record's offset in 16-bit words, followed by the same content
		// length.
		m_shx.write(ByteBuffer.allocate(8).putInt((int) (offset / 2)).putInt(10).array());
		m_box = m_box == null ? new double[] {lon, lat, lon, lat}
				: new double[] {Math.min(m_box[0], lon), Math.min(m_box[1], lat), Math.max(m_box[2], lon), Math.max(m_box[3], lat)};
		m_dbf.addRecord(attributes);
	}
	
	/**
	 * The headers take the file lengths and bounds only here, so the files are complete once
	 * closed.
	 */
	public void close(Context context, boolean register) throws IOException {
		writeHeader(m_shp);
		writeHeader(m_shx);
		m_shp.close();
		m_shx.close();
		m_dbf.close();
		if (register) {
			for (String ext : Extensions) {
				ContentsRegister.putFile(context, m_basename + ext);
			}
		}
	}
	
	private void writeHeader(RandomAccessFile file) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(HeaderLength);
		b.putInt(0, 9994);
		// The file length in 16-bit words, never less than the header; e.g. one record gives (100
		// + 28) / 2 = 64.
		b.putInt(24, (int) (Math.max(file.length(), HeaderLength) / 2));
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(28, 1000);
		b.putInt(32, 1);
		for (int n = 0; m_box != null && n < 4; n++) {
			b.putDouble(36 + n * 8, m_box[n]);
		}
		file.seek(0);
		file.write(b.array());
	}
}
