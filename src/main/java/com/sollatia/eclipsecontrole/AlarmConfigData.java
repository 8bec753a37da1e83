/*
 * Packs the alarm's configuration into four bytes and reads or writes each setting as a bit field
 * inside them. setConfigData loads a byte array, each getter pulls out one field by shifting and
 * masking, each setter clears its field's bits and ORs in the new value, and getConfigData turns
 * the array back into bytes. Byte 0 holds Keyless (bits 0-1) up to TempoLevant (bits 6-7), byte 1
 * SireneLD (bits 0-2) up to AAPresence (bit 7), byte 2 four two-bit fields, and byte 3 only bits 0
 * and 1.
 */
package com.sollatia.eclipsecontrole;

public class AlarmConfigData {
    /**
     * Four configuration bytes kept as ints. After setConfigData or a setter, an entry may hold a
     * sign-extended negative value, such as -107 for the byte 0x95. The getters still decode it
     * correctly because they mask after shifting.
     */
    protected int[] mDataByte = new int[4];

    AlarmConfigData() {
    }

    /**
     * Replaces the whole array with the first four entries of data, each sign-extended from byte
     * to int. Entries past index 3 are ignored, an array shorter than four throws
     * ArrayIndexOutOfBoundsException, and the result is always true.
     */
    public boolean setConfigData(final byte[] data) {
        mDataByte = new int[4];

        for (int i = 0; i < mDataByte.length; i++)
            mDataByte[i] = data[i];

        return true;
    }

    public byte[] getConfigData() {
        // The narrowing cast keeps only the low eight bits, so a stored -107 comes back as the
        // byte 0x95 it came from.
        byte data[] = new byte[4];

        for (int i = 0; i < mDataByte.length; i++)
            data[i] = (byte) mDataByte[i];

        return data;
    }

    public byte getKeyless() {
        return (byte) ((mDataByte[0] >> 0) & 0x03);
    }

    public void setKeyless(byte data) {
        int byte_num = 0;

        // Every setter follows this clear-then-OR pattern, and the input is masked to the field
        // width, so an oversized value is truncated. For example, setKeyless(5) stores 5 & 0x03 =
        // 1 and leaves bits 2-7 of byte 0 untouched.
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x03);
        int field = (data & 0x03) << 0;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getRearmeAuto() {
        return (byte) ((mDataByte[0] >> 2) & 0x01);
    }

    public void setRearmeAuto(byte data) {
        int byte_num = 0;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x04);
        int field = (data & 0x01) << 2;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getAlertaFarol() {
        return (byte) ((mDataByte[0] >> 3) & 0x01);
    }

    public void setAlertaFarol(byte data) {
        int byte_num = 0;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x08);
        int field = (data & 0x01) << 3;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getAtivacaoPassiva() {
        return (byte) ((mDataByte[0] >> 4) & 0x01);
    }

    public void setAtivacaoPassiva(byte data) {
        int byte_num = 0;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x10);
        int field = (data & 0x01) << 4;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getIlumCortesia() {
        return (byte) ((mDataByte[0] >> 5) & 0x01);
    }

    public void setIlumCortesia(byte data) {
        int byte_num = 0;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x20);
        int field = (data & 0x01) << 5;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getTempoLevant() {
        return (byte) ((mDataByte[0] >> 6) & 0x03);
    }

    public void setTempoLevant(byte data) {
        int byte_num = 0;

        // Worked example: with byte 0 at 0x15, this clears bits 6-7 (still 0x15), and
        // setTempoLevant(2) ORs in 2 << 6 = 0x80 and stores (byte) 0x95 = -107. The getter then
        // computes -107 >> 6 = -2 and -2 & 0x03 = 2.
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0xC0);
        int field = (data & 0x03) << 6;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getSireneLD() {
        // SireneLD is the only three-bit field, so it takes values 0 to 7.
        return (byte) ((mDataByte[1] >> 0) & 0x07);
    }

    public void setSireneLD(byte data) {
        int byte_num = 1;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x07);
        int field = (data & 0x07) << 0;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getSireneDisparo() {
        return (byte) ((mDataByte[1] >> 3) & 0x01);
    }

    public void setSireneDisparo(byte data) {
        int byte_num = 1;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x08);
        int field = (data & 0x01) << 3;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getAutoTrava() {
        return (byte) ((mDataByte[1] >> 4) & 0x01);
    }

    public void setAutoTrava(byte data) {
        int byte_num = 1;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x10);
        int field = (data & 0x01) << 4;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getAutoDestrava() {
        return (byte) ((mDataByte[1] >> 5) & 0x01);
    }

    public void setAutoDestrava(byte data) {
        int byte_num = 1;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x20);
        int field = (data & 0x01) << 5;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getAAPorta() {
        return (byte) ((mDataByte[1] >> 6) & 0x01);
    }

    public void setAAPorta(byte data) {
        int byte_num = 1;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x40);
        int field = (data & 0x01) << 6;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getAAPresence() {
        // mDataByte[1] may be negative, but the arithmetic shift moves bit 7 into bit 0 and the
        // mask drops the copied sign bits, so the result is still 0 or 1.
        return (byte) ((mDataByte[1] >> 7) & 0x01);
    }

    public void setAAPresence(byte data) {
        int byte_num = 1;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x80);
        int field = (data & 0x01) << 7;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getTempoEsperaImob() {
        return (byte) ((mDataByte[2] >> 0) & 0x03);
    }

    public void setTempoEsperaImob(byte data) {
        int byte_num = 2;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x03);
        int field = (data & 0x03) << 0;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getNumPulsosDisparoUS() {
        // Bits 2-3 of byte 2; for example, a byte of 0x0C reads as 3.
        return (byte) ((mDataByte[2] >> 2) & 0x03);
    }

    public void setNumPulsosDisparoUS(byte data) {
        int byte_num = 2;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x0C);
        int field = (data & 0x03) << 2;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getTempoJanelaDisparoUS() {
        return (byte) ((mDataByte[2] >> 4) & 0x03);
    }

    public void setTempoJanelaDisparoUS(byte data) {
        int byte_num = 2;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x30);
        int field = (data & 0x03) << 4;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getTempoMinPulsoUS() {
        return (byte) ((mDataByte[2] >> 6) & 0x03);
    }

    public void setTempoMinPulsoUS(byte data) {
        int byte_num = 2;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0xC0);
        int field = (data & 0x03) << 6;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getLedAlertaImob() {
        // Bits 2-7 of byte 3 have no accessor; setConfigData and the two setters below pass them
        // through unchanged.
        return (byte) ((mDataByte[3] >> 0) & 0x01);
    }

    public void setLedAlertaImob(byte data) {
        int byte_num = 3;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x01);
        int field = (data & 0x01) << 0;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

    public byte getImobFechamentoPorta() {
        return (byte) ((mDataByte[3] >> 1) & 0x01);
    }

    public void setImobFechamentoPorta(byte data) {
        int byte_num = 3;

        mDataByte[byte_num] = (byte) (mDataByte[byte_num] & ~0x02);
        int field = (data & 0x01) << 1;
        mDataByte[byte_num] = (byte) (mDataByte[byte_num] | field);
    }

}
