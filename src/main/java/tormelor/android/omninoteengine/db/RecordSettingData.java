/*
 * Holds audio recording settings (sample rate, channel count, bits per sample) together with the
 * derived AudioFormat input channel mask. The defaults are 8000 Hz, mono and 16-bit, and the
 * values persist in the private "REC_SETTING" shared preferences.
 */
package tormelor.android.omninoteengine.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;

public class RecordSettingData {
	/**
	 * Index 3, which is 8000, is the default rate used by setDataAsDefault, the preference
	 * fallback and isDefaultData.
	 */
	public static final int[] SAMPLE_RATES = new int[] {44100, 22050, 11025, 8000};
	
	private int sampleRate;
	private short channel;
	private short bitSamples;
	/**
	 * Derived from channel and kept in step by every method that sets channel.
	 */
	private int channelConfig;
	
	public RecordSettingData() {
		setDataAsDefault();
	}
	
	public RecordSettingData(int sampleRate, short channel, short bitSamples) {
		setData(sampleRate, channel, bitSamples);
	}

	public void setData(int sampleRate, short channel, short bitSamples) {
		this.sampleRate = sampleRate;
		this.channel = channel;
		this.bitSamples = bitSamples;
		
		// Only a count of 1 maps to mono; any other value, including 0, selects stereo.
		if (channel == 1) {
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
		} else {
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
	}
	
	public void setDataAsDefault() {
		sampleRate = SAMPLE_RATES[3];
		channel = 1;	// 1——单声道，2——双声道
		bitSamples = 16;
		channelConfig = AudioFormat.CHANNEL_IN_MONO;
	}
	
	public void setDataFromSharedPref(Context context) {
		SharedPreferences recSettingPref = context.getSharedPreferences("REC_SETTING", Context.MODE_PRIVATE);
		// Missing keys fall back to the defaults, so settings that were never saved read as 8000
		// Hz, mono, 16-bit.
		sampleRate = recSettingPref.getInt("SAMPLE_RATE", SAMPLE_RATES[3]);
		channel = (short) recSettingPref.getInt("CHANNEL", 1);
		bitSamples = (short) recSettingPref.getInt("BIT_SAMPLES", 16);
		
		if (channel == 1) {
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
		} else {
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
	}
	
	public void saveDataToSharedPref(Context context) {
		SharedPreferences recSettingPref = context.getSharedPreferences("REC_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = recSettingPref.edit();
		prefEditor.putInt("SAMPLE_RATE", sampleRate);
		prefEditor.putInt("CHANNEL", channel);
		prefEditor.putInt("BIT_SAMPLES", bitSamples);
		// commit writes the values synchronously before returning.
		prefEditor.commit();
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public short getChannel() {
		return channel;
	}

	public short getBitSamples() {
		return bitSamples;
	}
	
	public int getChannelConfig() {
		return channelConfig;
	}
	
	/**
	 * channelConfig is not compared because it follows from channel.
	 */
	public boolean isDefaultData() {
		return (sampleRate == SAMPLE_RATES[3]) && (channel == 1) && (bitSamples == 16);
	}
}
