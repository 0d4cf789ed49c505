/*
 * Wraps a blocking TCP socket: connect opens it with a 5-second read timeout, write sends raw
 * bytes, readUntil collects characters up to a delimiter, and close releases the streams and
 * socket. write and readUntil return false or null instead of throwing, including before any
 * connection.
 */
package com.telsaren.bdf.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpClient
{
	private static final Logger logger = LogManager.getLogger(TcpClient.class);
	private Socket m_socket;
	private BufferedReader m_reader;
	private OutputStream m_writer;

	public TcpClient()
	{
		m_socket = null;
		m_reader = null;
		m_writer = null;
	}

	public TcpClient(InetSocketAddress addr) throws IOException
	{
		connect(addr);
	}

	/**
	 * A NullPointerException here means no connection has been made yet.
	 */
	public boolean write(byte[] msg)
	{
		Objects.requireNonNull(msg, "msg can not be null");
		try
		{
			m_writer.write(msg);
			return true;
		}
		catch (IOException | NullPointerException e)
		{
			logger.debug("Failed to send TCP message - {}", e.getMessage());
			return false;
		}
	}

	/**
	 * The delimiter is included in the result; at end of stream whatever was read is returned,
	 * possibly empty. A read timeout is an IOException and gives null.
	 */
	public byte[] readUntil(char c)
	{
		int ch;
		StringBuilder msg = new StringBuilder();
		try
		{
			while((ch = m_reader.read()) != -1)
			{
				msg.append((char)ch);
				if (ch == c)
					break;
			}
		}
		catch (IOException | NullPointerException e)
		{
			logger.debug("Failed to read message until the character '{}' - {}", Character.valueOf(c), e.getMessage());
			return null;
		}

		return msg.toString().getBytes();
	}

	public void connect(InetSocketAddress addr) throws IOException
	{
		Objects.requireNonNull(addr, "Address can not be null");

		// Closing first means reconnecting never leaves the previous socket open.
		close();

		if (addr.isUnresolved())
			throw new IOException("Unresolved address " + addr.getHostString());

		try
		{
			m_socket = new Socket(addr.getAddress(), addr.getPort());
			m_reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			m_writer = m_socket.getOutputStream();
			m_socket.setSoTimeout(5000);
		}
		catch(IOException e)
		{
			// Releases whatever was opened before the failure, such as a socket whose stream setup
			// failed.
			close();
			throw new IOException("Unable to connect to " + addr.toString());
		}
	}

	public void close()
	{
		try
		{
			if (m_reader != null)
				m_reader.close();
			if (m_writer != null)
				m_writer.close();
			if (m_socket != null)
				m_socket.close();
		}
		catch (IOException e)
			{ logger.trace("TCP Client failed to close gracefully - {}", e.getMessage()); }

		m_socket = null;
	}
}
