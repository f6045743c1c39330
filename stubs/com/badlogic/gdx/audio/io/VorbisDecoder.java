/*
 * Stand-in for libGDX's com.badlogic.gdx.audio.io.VorbisDecoder, which no registry serves in this
 * form (gdx-audio isn't served). It has only the members that unpackDemo uses, written from that
 * use: the decoding is handed to JOrbis (org.jcraft:jorbis), and what it decodes is written to a
 * 16-bit PCM WAV file at the Ogg file's own channels and rate.
 */
package com.badlogic.gdx.audio.io;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VorbisDecoder
{
	private final InputStream in;
	private final RandomAccessFile out;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final Comment comment = new Comment();
	private final DspState dsp = new DspState();
	private final Block block = new Block(dsp);
	private boolean streamstarted = false;
	private short[] pending = new short[0];
	private int pendingpos, pendinglen;
	private long databytes;

	/**
	 * Reads the three Vorbis headers of oggFile, so a file that isn't Ogg Vorbis fails here, then
	 * opens wavFile for writing.
	 */
	public VorbisDecoder(String oggFile, String wavFile) throws IOException
	{
		in = new FileInputStream(oggFile);
		sync.init();
		info.init();
		comment.init();
		for (int headers = 0; headers < 3; headers++)
		{
			if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0)
			{
				in.close();
				throw new IOException("Not an Ogg Vorbis file: " + oggFile);
			}
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		out = new RandomAccessFile(wavFile, "rw");
		out.setLength(0);
	}

	/** Writes the 44-byte WAV header with its sizes still 0. */
	public void createOutputHeader() throws IOException
	{
		out.seek(0);
		out.write(header(0));
	}

	/**
	 * Decodes the next samples (interleaved 16-bit) into samples, writes them to the WAV file and
	 * returns how many there are: 0 at the end of the stream.
	 */
	public int readSamples(short[] samples) throws IOException
	{
		while (pendingpos >= pendinglen)
		{
			if (!decode()) return 0;
		}
		int count = Math.min(samples.length, pendinglen - pendingpos);
		System.arraycopy(pending, pendingpos, samples, 0, count);
		pendingpos += count;
		ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(samples, 0, count);
		out.write(bytes.array());
		databytes += count * 2;
		return count;
	}

	/** Fills in the header's sizes from what has been written. */
	public void closeOutputHeader() throws IOException
	{
		out.seek(0);
		out.write(header(databytes));
		out.seek(out.length());
	}

	public void dispose() throws IOException
	{
		in.close();
		out.close();
		stream.clear();
		block.clear();
		dsp.clear();
		info.clear();
		sync.clear();
	}

	private byte[] header(long datasize)
	{
		int channels = info.channels;
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt((int)(36 + datasize)).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)channels);
		b.putInt(info.rate).putInt(info.rate * channels * 2).putShort((short)(channels * 2)).putShort((short)16);
		b.put("data".getBytes()).putInt((int)datasize);
		return b.array();
	}

	/** Synthesizes the next block of PCM into pending; false at the end of the stream. */
	private boolean decode() throws IOException
	{
		float[][][] pcm = new float[1][][];
		int[] index = new int[info.channels];
		int frames;
		while ((frames = dsp.synthesis_pcmout(pcm, index)) <= 0)
		{
			if (!nextPacket()) return false;
			if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
		}
		int channels = info.channels;
		if (pending.length < frames * channels) pending = new short[frames * channels];
		for (int frame = 0; frame < frames; frame++)
		{
			for (int channel = 0; channel < channels; channel++)
			{
				float value = Math.max(-1f, Math.min(1f, pcm[0][channel][index[channel] + frame]));
				pending[frame * channels + channel] = (short)(value * 32767);
			}
		}
		dsp.synthesis_read(frames);
		pendingpos = 0;
		pendinglen = frames * channels;
		return true;
	}

	private boolean nextPacket() throws IOException
	{
		while (true)
		{
			if (streamstarted)
			{
				int result = stream.packetout(packet);
				if (result == 1) return true;
				if (result == -1) continue;
			}
			if (!nextPage()) return false;
			if (!streamstarted)
			{
				stream.init(page.serialno());
				streamstarted = true;
			}
			stream.pagein(page);
		}
	}

	private boolean nextPage() throws IOException
	{
		while (true)
		{
			int result = sync.pageout(page);
			if (result == 1) return true;
			if (result == -1) continue;
			int offset = sync.buffer(4096);
			int count = in.read(sync.data, offset, 4096);
			if (count <= 0) return false;
			sync.wrote(count);
		}
	}
}
