/*
 * Turns one binary resource into drawable frames. loadFrom parses it into arrays, prepareFrames
 * can cache each palette's frames as Images or ARGB int buffers, and drawFrame draws from that
 * cache or else decodes on demand into the static scratchPixels. Drawing nests downward from
 * drawSequenceFrame through drawSequence and drawRecord to drawFrame, mirroring offsets by the
 * flip bits at each level and XORing in that level's own flip. Rescaling runs configure first and
 * then applyScaling, which rewrites record offsets in place and fills scaledWidths and
 * scaledHeights for the size getters and decoders to read when scaleMode is nonzero.
 * GameFlags.useDirectGraphics picks the Nokia DirectGraphics path or the plain MIDP path at each
 * call, and initCrcTable must run before frames from an embedded image are prepared.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class loads a packed resource of frames, records grouped into groups, 5-byte sequence
 * entries, palettes and compressed pixels, and draws it. Group 0's records also serve as the
 * glyphs for text layout and drawing. Text state such as rangeStart, rangeEnd, lineWidths and
 * maxLineWidth is static and shared by all instances.
 */
final class BackdropImage implements MenuConstants
{
    /**
     * Drops the loaded arrays so the garbage collector can reclaim them. The palette, raw palette,
     * palette byte and frame image arrays are emptied slot by slot rather than replaced, so their
     * outer arrays stay allocated. frameBuffers is dropped only on the DirectGraphics path.
     * Drawing or measuring needs a fresh loadFrom afterwards, because methods such as drawSequence
     * index groupLengths without a null check.
     */
    final void release()
    {
        frameOriginX = null;
        frameOriginY = null;
        frameWidths = null;
        frameHeights = null;
        groupLengths = null;
        groupStarts = null;
        glyphRecords = null;
        sequenceLengths = null;
        sequenceStarts = null;
        sequenceRecords = null;

        if (rawPalettes != null)
        {
            for (int i = 0; i < rawPalettes.length; i++)
            {
                rawPalettes[i] = null;
            }
        }

        if (palettes != null)
        {
            for (int i = 0; i < palettes.length; i++)
            {
                palettes[i] = null;
            }
        }

        if (paletteBytes != null)
        {
            for (int i = 0; i < paletteBytes.length; i++)
            {
                paletteBytes[i] = null;
            }
        }

        packedImageData = null;
        pixelData = null;
        pixelOffsets = null;

        if (frameImages != null)
        {
            for (int i = 0; i < frameImages.length; i++)
            {
                frameImages[i] = null;
            }
        }

        if (GameFlags.useDirectGraphics)
        {
            frameBuffers = null;
        }
    }

    /**
     * Parses the resource from data[pos] onward. Every multi-byte field is little-endian. The
     * sections come in a fixed order: header and flags, frame table, records, groups, sequence
     * records, sequences, then one of two pixel sections chosen by the flags. Any exception, such
     * as an index past the end of truncated data, is printed and swallowed, which leaves the
     * fields filled only up to the point of failure.
     */
    final void loadFrom(byte data[], int pos)
    {
        try
        {
            System.gc();
            // The first two bytes are skipped without being read.
            pos++;
            pos++;
            flags = data[pos++] & 0xff;
            flags += (data[pos++] & 0xff) << 8;
            flags += (data[pos++] & 0xff) << 16;
            flags += (data[pos++] & 0xff) << 24;
            // frameCount is a 16-bit count. When it is 0 the frame table is absent and no pixel
            // section is read further down.
            frameCount = data[pos++] & 0xff;
            frameCount += (data[pos++] & 0xff) << 8;
            if (frameCount > 0)
            {
                // The origin arrays exist only when an origin format is flagged. Flag 2 stores
                // signed 8-bit origins and flag 0x20 stores 16-bit ones. If both are set, both are
                // read and the 16-bit values win.
                if ((flags & 2) != 0 || (flags & 0x20) != 0)
                {
                    frameOriginX = new short[frameCount];
                    frameOriginY = new short[frameCount];
                }
                frameWidths = new short[frameCount];
                frameHeights = new short[frameCount];
                for (int frame = 0; frame < frameCount; frame++)
                {
                    if ((flags & 2) != 0)
                    {
                        // The byte cast sign-extends, so a stored 0xFE gives an origin of -2.
                        frameOriginX[frame] = (short) data[pos++];
                        frameOriginY[frame] = (short) data[pos++];
                    }
                    if ((flags & 0x20) != 0)
                    {
                        // Low byte first, so the pair 0x34, 0x12 gives 0x1234.
                        frameOriginX[frame] = (short) (data[pos++] & 0xff);
                        frameOriginX[frame] += (short) ((data[pos++] & 0xff) << 8);
                        frameOriginY[frame] = (short) (data[pos++] & 0xff);
                        frameOriginY[frame] += (short) ((data[pos++] & 0xff) << 8);
                    }
                    // Flag 0x10 selects 16-bit widths and heights. Otherwise each size is one
                    // unsigned byte, at most 255.
                    if ((flags & 0x10) != 0)
                    {
                        frameWidths[frame] = (short) (data[pos++] & 0xff);
                        frameWidths[frame] += (short) ((data[pos++] & 0xff) << 8);
                        frameHeights[frame] = (short) (data[pos++] & 0xff);
                        frameHeights[frame] += (short) ((data[pos++] & 0xff) << 8);
                    } else
                    {
                        frameWidths[frame] = (short) (data[pos++] & 0xff);
                        frameHeights[frame] = (short) (data[pos++] & 0xff);
                    }
                }
            }

            // Each record becomes four shorts in glyphRecords: target frame or group, x offset, y
            // offset and attributes.
            int recordCount = data[pos++] & 0xff;
            recordCount += (data[pos++] & 0xff) << 8;
            if (recordCount > 0)
            {
                glyphRecords = new short[recordCount << 2];
                // With flag 0x400, x and y are 16-bit while target and attributes stay single
                // signed bytes, 6 bytes per record. Otherwise all four are sign-extended bytes, 4
                // bytes per record. Readers mask the target with 0xff, so targets up to 255
                // survive the sign extension.
                if ((flags & 0x400) != 0)
                {
                    for (int record = 0; record < recordCount; record++)
                    {
                        glyphRecords[record << 2] = (short) data[pos++];
                        glyphRecords[(record << 2) + 1] = (short) (data[pos++] & 0xff);
                        glyphRecords[(record << 2) + 1] += (short) ((data[pos++] & 0xff) << 8);
                        glyphRecords[(record << 2) + 2] = (short) (data[pos++] & 0xff);
                        glyphRecords[(record << 2) + 2] += (short) ((data[pos++] & 0xff) << 8);
                        glyphRecords[(record << 2) + 3] = (short) data[pos++];
                    }

                } else
                {
                    for (int k = 0; k < glyphRecords.length; k++)
                    {
                        glyphRecords[k] = (short) data[pos++];
                    }

                }
            }
            // Each group entry takes 4 bytes: a length byte, one skipped byte and a 16-bit index
            // of its first record. Lengths are read back with & 0xff, so a group holds up to 255
            // records.
            int groupCount = data[pos++] & 0xff;
            groupCount += (data[pos++] & 0xff) << 8;
            if (groupCount > 0)
            {
                groupLengths = new byte[groupCount];
                groupStarts = new short[groupCount];
                for (int group = 0; group < groupCount; group++)
                {
                    groupLengths[group] = data[pos++];
                    pos++;
                    groupStarts[group] = (short) (data[pos++] & 0xff);
                    groupStarts[group] += (short) ((data[pos++] & 0xff) << 8);
                }

                // After the entries, a further 4 bytes per group are skipped unread.
                pos += groupCount << 2;
            }
            int sequenceRecordCount = data[pos++] & 0xff;
            sequenceRecordCount += (data[pos++] & 0xff) << 8;
            // Sequence records are copied raw at 5 bytes each. Byte 0 is a group index, bytes 2
            // and 3 are signed x and y offsets, and the low nibble of byte 4 holds flip bits, as
            // read by drawSequenceFrame.
            if (sequenceRecordCount > 0)
            {
                sequenceRecords = new byte[sequenceRecordCount * 5];
                System.arraycopy(data, pos, sequenceRecords, 0, sequenceRecords.length);
                pos += sequenceRecords.length;
            }
            // Sequences use the same 4-byte entry layout as groups, without the trailing skip
            // block.
            int sequenceCount = data[pos++] & 0xff;
            sequenceCount += (data[pos++] & 0xff) << 8;
            if (sequenceCount > 0)
            {
                sequenceLengths = new byte[sequenceCount];
                sequenceStarts = new short[sequenceCount];
                for (int sequence = 0; sequence < sequenceCount; sequence++)
                {
                    sequenceLengths[sequence] = data[pos++];
                    pos++;
                    sequenceStarts[sequence] = (short) (data[pos++] & 0xff);
                    sequenceStarts[sequence] += (short) ((data[pos++] & 0xff) << 8);
                }

            }
            // With no frames there is nothing to decode, so the pixel sections are left unread.
            if (frameCount <= 0)
            {
                System.gc();
                return;
            }
            // Flag 0x1000000 introduces the palette section followed by the compressed pixels of
            // every frame.
            if ((flags & 0x1000000) != 0)
            {
                short paletteFormat = (short) (data[pos++] & 0xff);
                paletteFormat += (short) ((data[pos++] & 0xff) << 8);
                // The palettes array below has 16 slots, so a paletteCount above 16 throws inside
                // the loop and ends loading through the catch block.
                paletteCount = data[pos++] & 0xff;
                paletteSize = data[pos++] & 0xff;
                // A stored size of 0 stands for 256 entries, which a byte cannot hold.
                if (paletteSize == 0)
                {
                    paletteSize = 256;
                }
                palettes = new int[16][];
                for (int palette = 0; palette < paletteCount; palette++)
                {
                    palettes[palette] = new int[paletteSize];
                    // A palette format matching none of the branches leaves that palette's entries
                    // at 0, which is fully transparent black.
                    if (paletteFormat == -30584)
                    {
                        // 32-bit ARGB entries
                        for (int entry = 0; entry < paletteSize; entry++)
                        {
                            int argb = data[pos++] & 0xff;
                            argb |= (data[pos++] & 0xff) << 8;
                            argb |= (data[pos++] & 0xff) << 16;
                            argb |= (data[pos++] & 0xff) << 24;
                            palettes[palette][entry] = argb;
                        }

                    } else
                    if (paletteFormat == 17476)
                    {
                        // 16-bit ARGB4444 entries
                        for (int entry = 0; entry < paletteSize; entry++)
                        {
                            int value = data[pos++] & 0xff;
                            value += (data[pos++] & 0xff) << 8;
                            // Each 4-bit channel is copied into both nibbles of its byte. For
                            // example, 0xF84C becomes 0xFF8844CC.
                            palettes[palette][entry] = (value & 0xf000) << 16 | (value & 0xf000) << 12 | (value & 0xf00) << 12 | (value & 0xf00) << 8 | (value & 0xf0) << 8 | (value & 0xf0) << 4 | (value & 0xf) << 4 | value & 0xf;
                        }

                    } else
                    if (paletteFormat == 21781)
                    {
                        // 16-bit ARGB1555 entries
                        for (int entry = 0; entry < paletteSize; entry++)
                        {
                            int value = data[pos++] & 0xff;
                            value += (data[pos++] & 0xff) << 8;
                            int color = 0xff000000;
                            // The top bit gives full opacity or none, and each 5-bit channel moves
                            // to the top of its byte, so 31 becomes 248. For example, 0xFFFF
                            // becomes 0xFFF8F8F8.
                            if ((value & 0x8000) != 32768)
                            {
                                color = 0;
                            }
                            color |= (value & 0x7c00) << 9;
                            color |= (value & 0x3e0) << 6;
                            color |= (value & 0x1f) << 3;
                            palettes[palette][entry] = color;
                        }

                    } else
                    if (paletteFormat == 25861)
                    {
                        // 16-bit RGB565 entries, magenta is transparent
                        for (int entry = 0; entry < paletteSize; entry++)
                        {
                            int value = data[pos++] & 0xff;
                            value += (data[pos++] & 0xff) << 8;
                            int color = 0xff000000;
                            if (value == 63519)
                            {
                                color = 0;
                            }
                            // The transparent entry still keeps its color bits, only with alpha 0.
                            // As an example of the shifts, 0xFFFF becomes 0xFFF8FCF8.
                            color |= (value & 0xf800) << 8;
                            color |= (value & 0x7e0) << 5;
                            color |= (value & 0x1f) << 3;
                            palettes[palette][entry] = color;
                        }

                    }
                }

                // The 16-bit compression code selects one decoder branch in decodeFrame,
                // decodeFrameTo and decodeScaled.
                compression = (short) (data[pos++] & 0xff);
                compression += (short) ((data[pos++] & 0xff) << 8);
                if (compression == 25840)
                {
                    // low bits index the palette, high bits hold the run length
                    pixelMask = 1;
                    pixelShift = 0;
                    // pixelShift becomes the number of bits needed for an index below paletteSize,
                    // and pixelMask their mask. For paletteSize 16 the loop runs 4 times, giving
                    // shift 4 and mask 15, so a code byte 0x35 means color 5 with run 3. For
                    // paletteSize 1 the loop never runs, giving mask 0 and shift 0.
                    for (int remaining = paletteSize - 1; remaining != 0; remaining >>= 1)
                    {
                        pixelShift++;
                        pixelMask <<= 1;
                    }

                    pixelMask--;
                }
                if (frameCount > 0)
                {
                    // Takes two passes over the same bytes. The first sums the 16-bit size
                    // prefixes to size one pixelData array and record each frame's offset, and the
                    // second copies the bodies without their prefixes. For frame sizes 10 and 6,
                    // the offsets are 0 and 10 and the array holds 16 bytes.
                    pixelOffsets = new int[frameCount];
                    int total = 0;
                    int scan = pos;
                    for (int frame = 0; frame < frameCount; frame++)
                    {
                        int size = data[scan++] & 0xff;
                        size += (data[scan++] & 0xff) << 8;
                        pixelOffsets[frame] = total;
                        scan += size;
                        total += size;
                    }

                    pixelData = new byte[total];
                    for (int frame = 0; frame < frameCount; frame++)
                    {
                        int size = data[pos++] & 0xff;
                        size += (data[pos++] & 0xff) << 8;
                        System.arraycopy(data, pos, pixelData, pixelOffsets[frame], size);
                        pos += size;
                    }

                }
            }
            // Flag 0x20000000 introduces one embedded encoded image, stored in pixelData, followed
            // by one color block and one alpha block per palette. For paletteSize 16, each
            // palette's blocks take 52 + 20 = 72 bytes.
            if ((flags & 0x20000000) != 0)
            {
                int imageSize = data[pos++] & 0xff;
                imageSize += (data[pos++] & 0xff) << 8;
                pixelData = new byte[imageSize];
                System.arraycopy(data, pos, pixelData, 0, imageSize);
                pos += imageSize;
                paletteCount = data[pos++] & 0xff;
                paletteSize = data[pos++] & 0xff;
                if (paletteSize == 0)
                {
                    paletteSize = 256;
                }
                int paletteBlockSize = paletteSize * 3 + 4 + paletteSize + 4;
                packedImageData = new byte[paletteCount * paletteBlockSize];
                System.arraycopy(data, pos, packedImageData, 0, paletteCount * paletteBlockSize);
            }
            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Fills the per-palette cache for frames first through last, where last = -1 means the final
     * frame. The outer cache is sized by paletteCount on the first call, so palette must be below
     * paletteCount. With sourcePalette >= 0, the entries are taken by reference from another
     * palette; otherwise each frame is decoded with that palette's colors.
     */
    final void prepareFrames(int palette, int first, int last, int sourcePalette)
    {
        if (frameCount == 0)
        {
            return;
        }
        if (last == -1)
        {
            last = frameCount - 1;
        }
        if (GameFlags.useDirectGraphics)
        {
            if (frameBuffers == null)
            {
                frameBuffers = new int[paletteCount][][];
            }
        } else
        if (frameImages == null)
        {
            frameImages = new Image[paletteCount][];
        }
        if ((flags & 0x1000000) != 0)
        {
            if (GameFlags.useDirectGraphics)
            {
                if (frameBuffers[palette] == null)
                {
                    frameBuffers[palette] = new int[frameCount][];
                }
            } else
            if (frameImages[palette] == null)
            {
                frameImages[palette] = new Image[frameCount];
            }
            // Only references are copied, so sourcePalette must already be prepared for the same
            // range, or empty entries are copied across.
            if (sourcePalette >= 0)
            {
                if (GameFlags.useDirectGraphics)
                {
                    for (int frame = first; frame <= last; frame++)
                    {
                        frameBuffers[palette][frame] = frameBuffers[sourcePalette][frame];
                    }

                } else
                {
                    for (int frame = first; frame <= last; frame++)
                    {
                        frameImages[palette][frame] = frameImages[sourcePalette][frame];
                    }

                }
            } else
            {
                // decodeFrame reads palettes[currentPalette], so the target palette is swapped in
                // for decoding and the caller's choice is restored afterwards.
                int previousPalette = currentPalette;
                currentPalette = palette;
                System.gc();
                for (int frame = first; frame <= last; frame++)
                {
                    // In scaleMode 2 a blank mutable image is made first. When the scaled size
                    // differs, decodeFrame goes through decodeScaled, which draws the rows
                    // straight into this image and returns null, so the image stays as it is. When
                    // the sizes match, the image is replaced by createRGBImage below.
                    if (!GameFlags.useDirectGraphics && scaleMode == 2)
                    {
                        frameImages[palette][frame] = Image.createImage(scaledWidths[frame], scaledHeights[frame]);
                    }
                    // pixels is the shared scratchPixels, so it is copied, or turned into an
                    // Image, before the next frame overwrites it.
                    int pixels[] = decodeFrame(frame, 0);
                    int width;
                    int height;
                    if (scaleMode == 0)
                    {
                        width = frameWidths[frame] & 0xffff;
                        height = frameHeights[frame] & 0xffff;
                    } else
                    {
                        width = scaledWidths[frame] & 0xffff;
                        height = scaledHeights[frame] & 0xffff;
                    }
                    if (pixels != null)
                    {
                        if (GameFlags.useDirectGraphics)
                        {
                            frameBuffers[palette][frame] = new int[width * height];
                            System.arraycopy(pixels, 0, frameBuffers[palette][frame], 0, width * height);
                        } else
                        {
                            // Looks for any pixel whose alpha is not 0xFF, so that createRGBImage
                            // processes alpha only when the frame needs it.
                            boolean hasAlpha = false;
                            int count = width * height;
                            for (int k = 0; k < count; k++)
                            {
                                if ((pixels[k] & 0xff000000) != 0xff000000)
                                {
                                    hasAlpha = true;
                                    break;
                                }
                            }

                            frameImages[palette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
                        }
                    }
                }

                System.gc();
                currentPalette = previousPalette;
            }
        }
        // Rebuilds the embedded image with this palette's color and alpha blocks and decodes it as
        // one image per palette. Any failure here, such as a null crcTable, is swallowed and
        // leaves the cache slot empty.
        if ((flags & 0x20000000) != 0)
        {
            try
            {
                if (!GameFlags.useDirectGraphics && frameImages[palette] == null)
                {
                    frameImages[palette] = new Image[1];
                }
                // copy the selected palette blocks into the embedded image and refresh their checksums
                int colorBlockSize = paletteSize * 3 + 4;
                int alphaBlockSize = paletteSize + 4;
                // The color block lands at byte 41. The CRC covers the 4 bytes before it plus the
                // paletteSize * 3 colors and overwrites the block's last 4 bytes, high byte first.
                // For paletteSize 16, the block fills bytes 41 to 92, the CRC covers 37 to 88 and
                // it is written at 89 to 92.
                System.arraycopy(packedImageData, palette * (colorBlockSize + alphaBlockSize), pixelData, 41, colorBlockSize);
                int crc = computeCrc(pixelData, 37, 4 + paletteSize * 3, 0);
                int at = 41 + paletteSize * 3;
                pixelData[at++] = (byte) (crc >> 24 & 0xff);
                pixelData[at++] = (byte) (crc >> 16 & 0xff);
                pixelData[at++] = (byte) (crc >> 8 & 0xff);
                pixelData[at] = (byte) (crc & 0xff);
                // The alpha block goes 8 bytes past the color block's end and gets the same
                // treatment. For paletteSize 16, it fills bytes 101 to 120, the CRC covers 97 to
                // 116 and it is written at 117 to 120.
                System.arraycopy(packedImageData, palette * (colorBlockSize + alphaBlockSize) + colorBlockSize, pixelData, 41 + colorBlockSize + 8, alphaBlockSize);
                int alphaStart = 41 + paletteSize * 3 + 4 + 4;
                int alphaCrc = computeCrc(pixelData, alphaStart, 4 + paletteSize, 0);
                int alphaAt = alphaStart + 4 + paletteSize;
                pixelData[alphaAt++] = (byte) (alphaCrc >> 24 & 0xff);
                pixelData[alphaAt++] = (byte) (alphaCrc >> 16 & 0xff);
                pixelData[alphaAt++] = (byte) (alphaCrc >> 8 & 0xff);
                pixelData[alphaAt] = (byte) (alphaCrc & 0xff);
                Image image = Image.createImage(pixelData, 0, pixelData.length);
                if (GameFlags.useDirectGraphics)
                {
                    // The whole image becomes the palette's one buffer, packedWidth ints a row.
                    packedWidth = image.getWidth();
                    frameBuffers[palette] = new int[][] {new int[packedWidth * image.getHeight()]};
                    image.getRGB(frameBuffers[palette][0], 0, packedWidth, 0, 0, packedWidth, image.getHeight());
                } else
                {
                    // Slot 0 holds the whole image, and drawFrame cuts each frame out of it at
                    // frameOriginX and frameOriginY.
                    frameImages[palette][0] = image;
                }
            }
            catch(Exception ignored) { }
        }
        System.gc();
    }

    /**
     * Frees the sources once prepareFrames has cached what is needed. From then on decodeFrame
     * returns null, so frames missing from the cache no longer draw.
     */
    final void clearPixelData()
    {
        pixelData = null;
        pixelOffsets = null;
        palettes = null;
        System.gc();
    }

    final int getSequenceLength(int sequence)
    {
        return sequenceLengths[sequence] & 0xff;
    }

    final int getGroupLength(int group)
    {
        return groupLengths[group] & 0xff;
    }

    /**
     * Reads the array length rather than frameCount. They match after loadFrom, but frameWidths
     * stays null when the resource has no frames.
     */
    final int getFrameCount()
    {
        return frameWidths.length;
    }

    final int getGroupCount()
    {
        return groupLengths.length;
    }

    /**
     * When scaleMode is nonzero this reads scaledWidths, which applyScaling must have filled.
     */
    final int getFrameWidth(int frame)
    {
        return scaleMode != 0 ? scaledWidths[frame] & 0xffff : frameWidths[frame] & 0xffff;
    }

    final int getFrameHeight(int frame)
    {
        return scaleMode != 0 ? scaledHeights[frame] & 0xffff : frameHeights[frame] & 0xffff;
    }

    /**
     * Measures a group's bounding width through computeBounds at the origin with no flip. The box
     * goes into the shared static clipBox, overwriting whatever an earlier call left there.
     */
    final int getSequenceWidth(int group)
    {
        computeBounds(clipBox, group, 0, 0, 0, 0, 0);
        int width;
        if ((width = clipBox[2] - clipBox[0]) < 0)
        {
            return -width;
        } else
        {
            return width;
        }
    }

    final int getSequenceHeight(int group)
    {
        computeBounds(clipBox, group, 0, 0, 0, 0, 0);
        int height;
        if ((height = clipBox[3] - clipBox[1]) < 0)
        {
            return -height;
        } else
        {
            return height;
        }
    }

    /**
     * Unites the record rectangles of the groups named by entries 1 to length - 1 of a sequence,
     * so entry 0 is not measured. The range starts at 0, so the origin is always included. Records
     * spanning x from 5 to 20 give 20, not 15.
     */
    final int getMaxWidth(int sequence)
    {
        int length;
        if ((length = getSequenceLength(sequence)) == 0)
        {
            return 0;
        }
        int minX = 0;
        int maxX = 0;
        for (int index = 1; index < length; index++)
        {
            int group = getRecordFrame(sequence, index);
            int recordCount = groupLengths[group] & 0xff;
            for (int record = 0; record < recordCount; record++)
            {
                fillBounds(clipBox, group, record);
                if (clipBox[0] < minX)
                {
                    minX = clipBox[0];
                }
                if (clipBox[2] > maxX)
                {
                    maxX = clipBox[2];
                }
            }

        }

        if (maxX - minX < 0)
        {
            return -(maxX - minX);
        } else
        {
            return maxX - minX;
        }
    }

    /**
     * Follows getMaxWidth on the vertical axis, with the same skipped entry 0 and the same
     * origin-inclusive range.
     */
    final int getMaxHeight(int sequence)
    {
        int length;
        if ((length = getSequenceLength(sequence)) == 0)
        {
            return 0;
        }
        int minY = 0;
        int maxY = 0;
        for (int index = 1; index < length; index++)
        {
            int group = getRecordFrame(sequence, index);
            int recordCount = groupLengths[group] & 0xff;
            for (int record = 0; record < recordCount; record++)
            {
                fillBounds(clipBox, group, record);
                if (clipBox[1] < minY)
                {
                    minY = clipBox[1];
                }
                if (clipBox[3] > maxY)
                {
                    maxY = clipBox[3];
                }
            }

        }

        if (maxY - minY < 0)
        {
            return -(maxY - minY);
        } else
        {
            return maxY - minY;
        }
    }

    /**
     * Group g's record r sits at (groupStarts[g] + r) * 4, because the shift binds more loosely
     * than the sum. With start 10 and record 2 the record begins at index 48, and its x is at 49.
     */
    final int getRecordX(int group, int record)
    {
        return glyphRecords[(groupStarts[group] + record << 2) + 1];
    }

    final int getRecordY(int group, int record)
    {
        return glyphRecords[(groupStarts[group] + record << 2) + 2];
    }

    /**
     * Looks up the record's target frame and returns that frame's width, scaled when scaleMode is
     * nonzero.
     */
    final int getRecordWidth(int group, int record)
    {
        int frame = glyphRecords[groupStarts[group] + record << 2] & 0xff;
        return scaleMode == 0 ? frameWidths[frame] & 0xffff : scaledWidths[frame] & 0xffff;
    }

    final int getRecordHeight(int group, int record)
    {
        int frame = glyphRecords[groupStarts[group] + record << 2] & 0xff;
        return scaleMode == 0 ? frameHeights[frame] & 0xffff : scaledHeights[frame] & 0xffff;
    }

    /**
     * Reads byte 0 of a 5-byte sequence entry, which callers use as a group index.
     */
    private int getRecordFrame(int sequence, int index)
    {
        return sequenceRecords[(sequenceStarts[sequence] + index) * 5] & 0xff;
    }

    /**
     * Grows a box anchored at the origin to cover each record's rectangle, using box itself as
     * scratch, then places it relative to (x, y) and the offsets. For records spanning x from -4
     * to 10 with x = 100 and offsetX 0, the unflipped box spans 96 to 110. With flip bit 1 it
     * becomes 90 to 104, mirrored about x.
     */
    final void computeBounds(int box[], int group, int x, int y, int flip, int offsetX, int offsetY)
    {
        int minX = 0;
        int minY = 0;
        int width = 0;
        int height = 0;
        int recordCount = groupLengths[group] & 0xff;
        for (int record = 0; record < recordCount; record++)
        {
            fillBounds(box, group, record);
            if (box[0] < minX)
            {
                width += minX - box[0];
                minX = box[0];
            }
            if (box[1] < minY)
            {
                height += minY - box[1];
                minY = box[1];
            }
            /**
             * The right edge is measured from minX, so an earlier left growth is kept. For
             * rectangles 0 to 5 and then -3 to 2, the box becomes -3 to 5 with width 8.
             */
            if (box[2] > minX + width)
            {
                width = box[2] - minX;
            }
            if (box[3] > minY + height)
            {
                height = box[3] - minY;
            }
        }

        int anchorX = (flip & 1) != 0 ? offsetX + (minX + width) : offsetX - minX;
        int anchorY = (flip & 2) != 0 ? offsetY + (minY + height) : offsetY - minY;
        box[0] = x - anchorX;
        box[1] = y - anchorY;
        box[2] = box[0] + width;
        box[3] = box[1] + height;
    }

    /**
     * Writes one record's unflipped rectangle relative to its group origin, using scaled sizes
     * when scaleMode is nonzero.
     */
    private void fillBounds(int box[], int group, int record)
    {
        box[0] = getRecordX(group, record);
        box[1] = getRecordY(group, record);
        box[2] = box[0] + getRecordWidth(group, record);
        box[3] = box[1] + getRecordHeight(group, record);
    }

    /**
     * The entry's signed x and y offsets are mirrored by the caller's flip, and its low nibble is
     * XORed into that flip, so an entry flip combined with an equal caller flip cancels out. &
     * binds tighter than ^, so only the nibble is XORed.
     */
    final void drawSequenceFrame(Graphics g, int sequence, int index, int x, int y, int flip)
    {
        int at = (sequenceStarts[sequence] + index) * 5;
        drawSequence(g, sequenceRecords[at] & 0xff, (flip & 1) != 0 ? x - sequenceRecords[at + 2] : x + sequenceRecords[at + 2], (flip & 2) != 0 ? y - sequenceRecords[at + 3] : y + sequenceRecords[at + 3], flip ^ sequenceRecords[at + 4] & 0xf);
    }

    /**
     * Draws every record of the group in stored order, so later records paint over earlier ones.
     */
    final void drawSequence(Graphics g, int group, int x, int y, int flip)
    {
        int recordCount = groupLengths[group] & 0xff;
        for (int record = 0; record < recordCount; record++)
        {
            drawRecord(g, group, record, x, y, flip);
        }

    }

    /**
     * Places one record relative to (x, y). Under a horizontal flip, a frame's right edge must
     * land at x - offsetX. With offsetX 3, width 10 and x 100, the unflipped frame spans 103 to
     * 113 and the flipped one 87 to 97. Nested groups recurse through drawSequence, so no group
     * may reach itself through its own records.
     */
    final void drawRecord(Graphics g, int group, int record, int x, int y, int flip)
    {
        int at = groupStarts[group] + record << 2;
        short attributes = glyphRecords[at + 3];
        int target = glyphRecords[at] & 0xff;
        short offsetX = glyphRecords[at + 1];
        short offsetY = glyphRecords[at + 2];
        if ((attributes & 0x10) != 0)
        {
            // the record refers to a nested group
            int drawX = (flip & 1) != 0 ? x - offsetX : x + offsetX;
            int drawY = (flip & 2) != 0 ? y - offsetY : y + offsetY;
            drawSequence(g, target, drawX, drawY, flip ^ attributes & 0xf);
        } else
        {
            int drawX = (flip & 1) != 0 ? scaleMode == 0 ? x - (offsetX + (frameWidths[target] & 0xffff)) : x - (offsetX + (scaledWidths[target] & 0xffff)) : x + offsetX;
            int drawY = (flip & 2) != 0 ? scaleMode == 0 ? y - (offsetY + (frameHeights[target] & 0xffff)) : y - (offsetY + (scaledHeights[target] & 0xffff)) : y + offsetY;
            drawFrame(g, target, drawX, drawY, flip ^ attributes & 0xf);
        }
    }

    /**
     * Draws one frame at (x, y) with the given flip bits. Frames of zero size, or lying wholly
     * outside the clip, are skipped before any decoding.
     */
    private void drawFrame(Graphics g, int frame, int x, int y, int transform)
    {
        int width;
        int height;
        if (scaleMode == 0)
        {
            width = frameWidths[frame] & 0xffff;
            height = frameHeights[frame] & 0xffff;
        } else
        {
            width = scaledWidths[frame] & 0xffff;
            height = scaledHeights[frame] & 0xffff;
        }
        if (width <= 0 || height <= 0)
        {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
        {
            return;
        }
        // DirectGraphics takes its pixels from one of three sources: the embedded image's buffer
        // cut at the frame origin, a cached per-frame buffer, or a fresh decode. drawPixels
        // applies the flip itself.
        if (GameFlags.useDirectGraphics)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            int pixels[];
            int offset;
            int scanLength = width;
            if ((flags & 0x20000000) != 0)
            {
                // The embedded image is prepared lazily, the first time a frame is drawn with the
                // current palette.
                if (frameBuffers == null || frameBuffers[currentPalette] == null)
                {
                    prepareFrames(currentPalette, 0, 0, 0);
                }
                pixels = frameBuffers[currentPalette][0];
                scanLength = packedWidth;
                // The frame starts at its origin inside the packed buffer. Origin (8, 16) with
                // packedWidth 64 gives offset 8 + 16 * 64 = 1032.
                offset = (frameOriginX[frame] & 0xffff) + (frameOriginY[frame] & 0xffff) * scanLength;
            } else
            {
                if ((flags & 0x1000000) == 0)
                {
                    return;
                }
                if (scaleMode == 0)
                {
                    width = frameWidths[frame] & 0xffff;
                    height = frameHeights[frame] & 0xffff;
                } else
                {
                    width = scaledWidths[frame] & 0xffff;
                    height = scaledHeights[frame] & 0xffff;
                }
                if (frameBuffers != null && frameBuffers[currentPalette] != null && frameBuffers[currentPalette][frame] != null)
                {
                    pixels = frameBuffers[currentPalette][frame];
                } else
                {
                    // Decoded without a transform, because drawPixels applies the manipulation.
                    if ((pixels = decodeFrame(frame, 0)) == null)
                    {
                        return;
                    }
                }
                offset = 0;
            }
            // pixelTransforms must already map flip bits 0..7 to DirectGraphics manipulations.
            directGraphics.drawPixels(pixels, true, offset, scanLength, x, y, width, height, pixelTransforms[transform & 7], DirectGraphics.TYPE_INT_8888_ARGB);
            return;
        }
        Image image = null;
        int sourceX;
        int sourceY;
        if ((flags & 0x20000000) != 0)
        {
            if (frameImages == null || frameImages[currentPalette] == null)
            {
                prepareFrames(currentPalette, 0, 0, 0);
            }
            image = frameImages[currentPalette][0];
            // The region is cut from the single image at the frame's origin, using the width and
            // height worked out above.
            sourceX = frameOriginX[frame] & 0xffff;
            sourceY = frameOriginY[frame] & 0xffff;
        } else
        {
            if ((flags & 0x1000000) == 0)
            {
                return;
            }
            if (frameImages != null && frameImages[currentPalette] != null)
            {
                image = frameImages[currentPalette][frame];
            }
            if (image == null)
            {
                // An uncached frame is decoded into scratchPixels and drawn directly, or through an
                // image when flipped. A negative x or y is trimmed by hand: for x = -5 and width
                // 20, 15 columns are drawn from source column 5 at x = 0.
                // The right and bottom are trimmed to the clip, as MIDP clips drawRGB.
                int pixels[];
                if ((pixels = decodeFrame(frame, transform)) == null)
                {
                    return;
                }
                int frameWidth;
                int frameHeight;
                if (scaleMode == 0)
                {
                    frameWidth = frameWidths[frame] & 0xffff;
                    frameHeight = frameHeights[frame] & 0xffff;
                } else
                {
                    frameWidth = scaledWidths[frame] & 0xffff;
                    frameHeight = scaledHeights[frame] & 0xffff;
                }
                // drawRGB has no transform, so a flipped frame is wrapped in a temporary image and
                // drawn with drawRegion instead.
                if ((transform & 7) != 0)
                {
                    g.drawRegion(Image.createRGBImage(pixels, frameWidth, frameHeight, true), 0, 0, frameWidth, frameHeight, transformTable[transform & 7], x, y, 0);
                    return;
                }
                int drawWidth = frameWidth;
                int drawHeight = frameHeight;
                int skipX = 0;
                int skipY = 0;
                if (x < 0)
                {
                    drawWidth += x;
                    skipX = -x;
                    x = 0;
                }
                if (y < 0)
                {
                    drawHeight += y;
                    skipY = -y;
                    y = 0;
                }
                if (x + drawWidth > clipX + clipWidth)
                {
                    drawWidth = clipX + clipWidth - x;
                }
                if (y + drawHeight > clipY + clipHeight)
                {
                    drawHeight = clipY + clipHeight - y;
                }
                // After trimming, a frame lying wholly past the clip has no width or height left
                // and draws nothing. The source offset skips the trimmed rows and columns.
                if (drawWidth > 0 && drawHeight > 0)
                {
                    g.drawRGB(pixels, skipY * frameWidth + skipX, frameWidth, x, y, drawWidth, drawHeight, true);
                }
                return;
            }
            // A cached image is drawn whole at its own size.
            width = image.getWidth();
            height = image.getHeight();
            sourceX = 0;
            sourceY = 0;
        }
        // The three low flip bits index transformTable to get the drawRegion transform.
        g.drawRegion(image, sourceX, sourceY, width, height, transformTable[transform & 7], x, y, 0);
    }

    /**
     * Expands one frame into ARGB in the static scratchPixels, which must hold width * height ints
     * and is overwritten by the next decode. Returns null when the pixel data is cleared or the
     * current palette is missing. Frames whose scaled size differs go through decodeScaled
     * instead.
     */
    final int[] decodeFrame(int frame, int transform)
    {
        if (pixelData == null || pixelOffsets == null)
        {
            return null;
        }
        int width = frameWidths[frame] & 0xffff;
        int height = frameHeights[frame] & 0xffff;
        if (scaleMode != 0 && (scaledWidths[frame] != width || scaledHeights[frame] != height))
        {
            return decodeScaled(frame);
        }
        byte source[] = pixelData;
        int pos = pixelOffsets[frame];
        int out = 0;
        int count = width * height;
        int pixels[] = scratchPixels;
        int palette[];
        if ((palette = palettes[currentPalette]) == null)
        {
            return null;
        }
        if (compression == 25840)
        {
            while (out < count)
            {
                int code = source[pos++] & 0xff;
                int color = palette[code & pixelMask];
                // The loop runs run + 1 times, so a code with run 0 still writes one pixel.
                for (int run = code >> pixelShift; run-- >= 0;)
                {
                    pixels[out++] = color;
                }

            }
        } else
        if (compression == 10225)
        {
            // A byte above 127 starts a run: byte - 128 copies of the index that follows. Any
            // other byte is a literal index from 0 to 127. For example, 0x83 0x07 gives three
            // pixels of entry 7.
            while (out < count)
            {
                int code;
                if ((code = source[pos++] & 0xff) > 127)
                {
                    int color = palette[source[pos++] & 0xff];
                    for (code -= 128; code-- > 0;)
                    {
                        pixels[out++] = color;
                    }

                } else
                {
                    pixels[out++] = palette[code];
                }
            }
        } else
        if (compression == 22258)
        {
            // The roles are the reverse of the previous branch. A byte above 127 is followed by
            // byte - 128 literal indices, and a smaller byte repeats the next index that many
            // times. For example, 0x82 0x01 0x02 gives entries 1 and 2, and 0x04 0x09 gives four
            // of entry 9.
            while (out < count)
            {
                int code;
                if ((code = source[pos++] & 0xff) > 127)
                {
                    for (code -= 128; code-- > 0;)
                    {
                        pixels[out++] = palette[source[pos++] & 0xff];
                    }

                } else
                {
                    int color = palette[source[pos++] & 0xff];
                    while (code-- > 0)
                    {
                        pixels[out++] = color;
                    }

                }
            }
        } else
        if (compression == 5632)
        {
            // Two 4-bit indices per byte, high nibble first. The count is used up in whole bytes.
            for (; out < count; pos++)
            {
                pixels[out++] = palette[source[pos] >> 4 & 0xf];
                pixels[out++] = palette[source[pos] & 0xf];
            }

        } else
        if (compression == 1024)
        {
            // Four 2-bit indices per byte, from the highest bits down.
            for (; out < count; pos++)
            {
                pixels[out++] = palette[source[pos] >> 6 & 3];
                pixels[out++] = palette[source[pos] >> 4 & 3];
                pixels[out++] = palette[source[pos] >> 2 & 3];
                pixels[out++] = palette[source[pos] & 3];
            }

        } else
        if (compression == 512)
        {
            // Eight 1-bit indices per byte, from the highest bit down.
            for (; out < count; pos++)
            {
                pixels[out++] = palette[source[pos] >> 7 & 1];
                pixels[out++] = palette[source[pos] >> 6 & 1];
                pixels[out++] = palette[source[pos] >> 5 & 1];
                pixels[out++] = palette[source[pos] >> 4 & 1];
                pixels[out++] = palette[source[pos] >> 3 & 1];
                pixels[out++] = palette[source[pos] >> 2 & 1];
                pixels[out++] = palette[source[pos] >> 1 & 1];
                pixels[out++] = palette[source[pos] & 1];
            }

        } else
        if (compression == 22018)
        {
            // One index byte per pixel, with no compression.
            while (out < count)
            {
                pixels[out++] = palette[source[pos++] & 0xff];
            }

        }
        return pixels;
    }

    /**
     * Writes the frame's unscaled pixels into out as R, G, B bytes, plus A when withAlpha, then
     * averages 2x2 blocks when halve is set. It returns without writing when the pixel data, out
     * or the palette is missing, or when the frame needs more than 32768 bytes. The 1-bit format
     * has no branch here, so out is left untouched for it.
     */
    final void decodeFrameTo(byte out[], int frame, boolean withAlpha, boolean halve)
    {
        if (pixelData == null || pixelOffsets == null)
        {
            return;
        }
        int width = frameWidths[frame] & 0xffff;
        int height = frameHeights[frame] & 0xffff;
        if (out == null)
        {
            return;
        }
        byte source[] = pixelData;
        int pos = pixelOffsets[frame];
        int pixel = 0;
        int count = width * height;
        byte dest[] = out;
        int stride = withAlpha ? 4 : 3;
        // For example, a 90 by 90 frame with alpha needs 32400 bytes and is decoded, while 91 by
        // 91 needs 33124 and is skipped.
        if (count * stride > 32768)
        {
            return;
        }
        int palette[];
        if ((palette = palettes[currentPalette]) == null)
        {
            return;
        }
        if (compression == 25840)
        {
            while (pixel < count)
            {
                int code = source[pos++] & 0xff;
                int color = palette[code & pixelMask];
                for (int run = code >> pixelShift; run-- >= 0;)
                {
                    int at = pixel * stride;
                    dest[at + 0] = (byte) (color >> 16 & 0xff);
                    dest[at + 1] = (byte) (color >> 8 & 0xff);
                    dest[at + 2] = (byte) (color & 0xff);
                    if (stride == 4)
                    {
                        dest[at + 3] = (byte) (color >> 24 & 0xff);
                    }
                    pixel++;
                }

            }
        } else
        if (compression == 10225)
        {
            while (pixel < count)
            {
                int code;
                if ((code = source[pos++] & 0xff) > 127)
                {
                    int color = palette[source[pos++] & 0xff];
                    for (code -= 128; code-- > 0;)
                    {
                        int at = pixel * stride;
                        dest[at + 0] = (byte) (color >> 16 & 0xff);
                        dest[at + 1] = (byte) (color >> 8 & 0xff);
                        dest[at + 2] = (byte) (color & 0xff);
                        if (stride == 4)
                        {
                            dest[at + 3] = (byte) (color >> 24 & 0xff);
                        }
                        pixel++;
                    }

                } else
                {
                    int at = pixel * stride;
                    dest[at + 0] = (byte) (palette[code] >> 16 & 0xff);
                    dest[at + 1] = (byte) (palette[code] >> 8 & 0xff);
                    dest[at + 2] = (byte) (palette[code] & 0xff);
                    if (stride == 4)
                    {
                        dest[at + 3] = (byte) (palette[code] >> 24 & 0xff);
                    }
                    pixel++;
                }
            }
        } else
        if (compression == 22258)
        {
            while (pixel < count)
            {
                int code;
                if ((code = source[pos++] & 0xff) > 127)
                {
                    for (code -= 128; code-- > 0;)
                    {
                        int color = palette[source[pos++] & 0xff];
                        int at = pixel * stride;
                        dest[at + 0] = (byte) (color >> 16 & 0xff);
                        dest[at + 1] = (byte) (color >> 8 & 0xff);
                        dest[at + 2] = (byte) (color & 0xff);
                        if (stride == 4)
                        {
                            dest[at + 3] = (byte) (color >> 24 & 0xff);
                        }
                        pixel++;
                    }

                } else
                {
                    int color = palette[source[pos++] & 0xff];
                    while (code-- > 0)
                    {
                        int at = pixel * stride;
                        dest[at + 0] = (byte) (color >> 16 & 0xff);
                        dest[at + 1] = (byte) (color >> 8 & 0xff);
                        dest[at + 2] = (byte) (color & 0xff);
                        if (stride == 4)
                        {
                            dest[at + 3] = (byte) (color >> 24 & 0xff);
                        }
                        pixel++;
                    }

                }
            }
        } else
        if (compression == 5632)
        {
            for (; pixel < count; pos++)
            {
                for (int half = 0; half < 2; half++)
                {
                    int at = pixel * stride;
                    // The shift is 4 for the first pixel and 0 for the second, because subtraction
                    // binds tighter than the shift.
                    int color = palette[source[pos] >> 4 - half * 4 & 0xf];
                    dest[at + 0] = (byte) (color >> 16 & 0xff);
                    dest[at + 1] = (byte) (color >> 8 & 0xff);
                    dest[at + 2] = (byte) (color & 0xff);
                    if (stride == 4)
                    {
                        dest[at + 3] = (byte) (color >> 24 & 0xff);
                    }
                    pixel++;
                }

            }

        } else
        if (compression == 1024)
        {
            for (; pixel < count; pos++)
            {
                for (int quarter = 0; quarter < 4; quarter++)
                {
                    int at = pixel * stride;
                    // The shifts go 6, 4, 2, 0, taking the pixels from the highest bits down.
                    int color = palette[source[pos] >> 6 - quarter * 2 & 3];
                    dest[at + 0] = (byte) (color >> 16 & 0xff);
                    dest[at + 1] = (byte) (color >> 8 & 0xff);
                    dest[at + 2] = (byte) (color & 0xff);
                    if (stride == 4)
                    {
                        dest[at + 3] = (byte) (color >> 24 & 0xff);
                    }
                    pixel++;
                }

            }

        } else
        if (compression == 22018)
        {
            for (; pixel < count; pixel++)
            {
                int color = palette[source[pos++] & 0xff];
                int at = pixel * stride;
                dest[at + 0] = (byte) (color >> 16 & 0xff);
                dest[at + 1] = (byte) (color >> 8 & 0xff);
                dest[at + 2] = (byte) (color & 0xff);
                if (stride == 4)
                {
                    dest[at + 3] = (byte) (color >> 24 & 0xff);
                }
            }

        }
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        int write = 0;
        if (halve)
        {
            // average each 2x2 block into one pixel, written in place
            for (int row = 0; row < halfHeight; row++)
            {
                for (int col = 0; col < halfWidth; col++)
                {
                    // The output is packed at halfWidth pixels per row from index 0. Each write
                    // position lies at or before its block's top-left byte, so writing never
                    // overtakes reading. With an odd size the last column or row is dropped: width
                    // 5 gives 2 output columns.
                    int topLeft = row * 2 * stride * width + col * 2 * stride;
                    int tl0 = dest[topLeft] & 0xff;
                    int tl1 = dest[topLeft + 1] & 0xff;
                    int tl2 = dest[topLeft + 2] & 0xff;
                    int tl3 = dest[topLeft + 3] & 0xff;
                    int topRight = topLeft + stride;
                    int tr0 = dest[topRight] & 0xff;
                    int tr1 = dest[topRight + 1] & 0xff;
                    int tr2 = dest[topRight + 2] & 0xff;
                    int tr3 = dest[topRight + 3] & 0xff;
                    int bottomLeft = (row * 2 + 1) * stride * width + col * 2 * stride;
                    int bl0 = dest[bottomLeft] & 0xff;
                    int bl1 = dest[bottomLeft + 1] & 0xff;
                    int bl2 = dest[bottomLeft + 2] & 0xff;
                    int bl3 = dest[bottomLeft + 3] & 0xff;
                    int bottomRight = bottomLeft + stride;
                    int br0 = dest[bottomRight] & 0xff;
                    int br1 = dest[bottomRight + 1] & 0xff;
                    int br2 = dest[bottomRight + 2] & 0xff;
                    int br3 = dest[bottomRight + 3] & 0xff;
                    int top0 = tl0 + tr0 >> 1;
                    int top1 = tl1 + tr1 >> 1;
                    int top2 = tl2 + tr2 >> 1;
                    int top3 = tl3 + tr3 >> 1;
                    int bottom0 = bl0 + br0 >> 1;
                    int bottom1 = bl1 + br1 >> 1;
                    int bottom2 = bl2 + br2 >> 1;
                    int bottom3 = bl3 + br3 >> 1;
                    // Pairs are averaged and truncated at each step. Channel values 255, 254, 0, 0
                    // give 254 on top, 0 below, and 127 overall.
                    int average0 = top0 + bottom0 >> 1;
                    int average1 = top1 + bottom1 >> 1;
                    int average2 = top2 + bottom2 >> 1;
                    int average3 = top3 + bottom3 >> 1;
                    dest[write++] = (byte) (average0 & 0xff);
                    dest[write++] = (byte) (average1 & 0xff);
                    dest[write++] = (byte) (average2 & 0xff);
                    if (stride == 4)
                    {
                        dest[write++] = (byte) (average3 & 0xff);
                    }
                }

            }

        }
    }

    final int getLineSpacing()
    {
        return lineSpacing;
    }

    final void setLineSpacing(int spacing)
    {
        lineSpacing = spacing;
    }

    /**
     * Uses half of frame 0's height, masked to a byte, so a height of 15 gives a spacing of 7.
     */
    final void resetLineSpacing()
    {
        lineSpacing = (frameHeights[0] & 0xff) >> 1;
    }

    final int getFirstFrameHeight()
    {
        return frameHeights[0] & 0xff;
    }

    final int getFirstFrameWidth()
    {
        return frameWidths[0] & 0xff;
    }

    /**
     * The static rangeStart and rangeEnd limit layoutText and drawText to text[start, end). A
     * value of -1 means the whole array.
     */
    private static void setRange(int start, int end)
    {
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * Game.textOffsets holds the end offset of each segment in Game.textData. Segment n runs from
     * the previous end to its own end, and segment 0 starts at 0, so offsets {5, 12} give segment
     * 1 the bytes 5 to 11. The range is reset afterwards so later calls see the whole array.
     */
    final void layoutSegment(int segment)
    {
        setRange(segment != 0 ? Game.textOffsets[segment - 1] & 0xffff : 0, Game.textOffsets[segment] & 0xffff);
        layoutText(Game.textData);
        setRange(-1, -1);
    }

    /**
     * This fills the per-line widths in lineWidths, which holds at most 20 lines, along with
     * maxLineWidth and textHeight. Frame 0's width serves as the space width and its height as the
     * line height. Record 0's x offset is the spacing added after every glyph and space.
     */
    final void layoutText(byte text[])
    {
        maxLineWidth = 0;
        textHeight = frameHeights[0] & 0xff;
        int width = 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length;
        lineWidths[0] = 0;
        int line = 0;
        for (int k = start; k < end; k++)
        {
            int ch = text[k] & 0xff;
            int glyph;
            if (ch > 32)
            {
                // glyphIndexMap turns the byte into a record index counted from the start of
                // glyphRecords, so it must have at least 256 entries.
                glyph = glyphIndexMap[ch] & 0xff;
            } else
            if (ch == 32)
            {
                width += (frameWidths[0] & 0xff) + glyphRecords[1];
                continue;
            } else
            if (ch == 10)
            {
                if (width > maxLineWidth)
                {
                    maxLineWidth = width;
                }
                // lineWidths has 20 slots, so one layout may hold at most 19 newlines.
                lineWidths[line++] = width;
                width = 0;
                lineWidths[line] = 0;
                textHeight += lineSpacing + (frameHeights[0] & 0xff);
                continue;
            } else
            if (ch == 1)
            {
                // palette switch code, skip its argument
                k++;
                continue;
            } else
            if (ch == 2)
            {
                // explicit glyph index follows
                glyph = text[++k];
            } else
            {
                // Any other control byte is ignored and adds no width.
                continue;
            }
            int glyphFrame = glyphRecords[glyph << 2] & 0xff;
            // The advance is the glyph frame's width, the glyph's own x offset and record 0's
            // spacing. For width 6, offset 1 and spacing 1, that makes 8.
            width += (frameWidths[glyphFrame] & 0xff) + glyphRecords[(glyph << 2) + 1] + glyphRecords[1];
        }

        if (width > maxLineWidth)
        {
            maxLineWidth = width;
        }
        lineWidths[line] = width;
        if (maxLineWidth > 0)
        {
            // Only the overall maximum drops the trailing spacing. The per-line widths in
            // lineWidths keep it.
            maxLineWidth -= glyphRecords[1];
        }
    }

    /**
     * The advance of one space, as used by layoutText and drawText.
     */
    final int getCharAdvance()
    {
        return (frameWidths[0] & 0xff) + glyphRecords[1];
    }

    /**
     * Draws a segment of Game.textData without its last byte. With start 5 and end offset 12, the
     * range is 5 to 11, so bytes 5 to 10 are drawn. A segment of one byte draws nothing.
     */
    final void drawGlyph(Graphics g, int segment, int x, int y, int anchor)
    {
        int start = segment != 0 ? Game.textOffsets[segment - 1] & 0xffff : 0;
        int length;
        if ((length = (Game.textOffsets[segment] & 0xffff) - start - 1) == 0)
        {
            return;
        } else
        {
            rangeStart = start;
            rangeEnd = start + length;
            drawText(g, Game.textData, x, y, anchor);
            rangeStart = -1;
            rangeEnd = -1;
            return;
        }
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        // String.getBytes uses the platform's default encoding, and each resulting byte goes
        // through glyphIndexMap.
        drawText(g, s.getBytes(), x, y, anchor);
    }

    /**
     * Draws text with its top-left at (x, y) unless the anchor says otherwise. y is first raised
     * by record 0's y offset, which drawRecord then adds back for each glyph. Control bytes match
     * those of layoutText, except that code 1 switches the palette here.
     */
    final void drawText(Graphics g, byte text[], int x, int y, int anchor)
    {
        maxLineWidth = 0;
        int top = y - glyphRecords[2];
        // Only these anchors need the layout. Without them, lineWidths is never read.
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
        {
            layoutText(text);
            if ((anchor & Graphics.BOTTOM) != 0)
            {
                top -= textHeight;
            } else
            if ((anchor & Graphics.VCENTER) != 0)
            {
                top -= textHeight >> 1;
            }
        }
        int line = 0;
        int penX = x;
        if ((anchor & Graphics.RIGHT) != 0)
        {
            // Each use of a line width moves line on, so the next newline reads the next line's
            // width. With RIGHT, x = 100 and a width of 40, drawing starts at 60; with HCENTER it
            // starts at 80.
            penX -= lineWidths[line++];
        } else
        if ((anchor & Graphics.HCENTER) != 0)
        {
            penX -= lineWidths[line++] >> 1;
        }
        int penY = top;
        // The palette in force before the text is kept so that argument 0xff and the end of
        // drawing can both restore it.
        savedPalette = currentPalette;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length;
        for (int k = start; k < end; k++)
        {
            int ch = text[k] & 0xff;
            int glyph;
            if (ch > 32)
            {
                glyph = glyphIndexMap[ch] & 0xff;
            } else
            if (ch == 32)
            {
                penX += (frameWidths[0] & 0xff) + glyphRecords[1];
                continue;
            } else
            if (ch == 10)
            {
                penX = x;
                if ((anchor & Graphics.RIGHT) != 0)
                {
                    penX -= lineWidths[line++];
                } else
                if ((anchor & Graphics.HCENTER) != 0)
                {
                    penX -= lineWidths[line++] >> 1;
                }
                penY += lineSpacing + (frameHeights[0] & 0xff);
                continue;
            } else
            if (ch == 1)
            {
                // switch palette; 0xff restores the palette in use before the text
                k++;
                // The argument byte is signed, so 0xff reads as -1 and is caught by the next test.
                if (text[k] < paletteCount)
                {
                    currentPalette = text[k];
                }
                if (text[k] == -1)
                {
                    currentPalette = savedPalette;
                }
                continue;
            } else
            if (ch == 2)
            {
                glyph = text[++k];
            } else
            {
                continue;
            }
            int glyphFrame = glyphRecords[glyph << 2] & 0xff;
            // Draws record glyph of group 0 without a flip; that record's own offsets place it
            // relative to the pen.
            drawRecord(g, 0, glyph, penX, penY, 0);
            penX += (frameWidths[glyphFrame] & 0xff) + glyphRecords[(glyph << 2) + 1] + glyphRecords[1];
            if (maxLineWidth < penX - x)
            {
                // Here maxLineWidth is the furthest pen position from x, trailing spacing
                // included, unlike the value layoutText leaves.
                maxLineWidth = penX - x;
            }
        }

        if (maxLineWidth < penX - x)
        {
            maxLineWidth = penX - x;
        }
        currentPalette = savedPalette;
    }

    /**
     * positions[0] = start - 1 acts as a sentinel, so line i spans positions[i] + 1 up to
     * positions[i + 1]. The result is the number of lines. For "ab\ncd" over 0 to 5, positions
     * becomes {-1, 2, 5} and the count is 2. positions must hold the number of separators plus 2.
     */
    private static int findSeparators(byte text[], int start, int end, char separator, int positions[])
    {
        int count = 0;
        positions[0] = start - 1;
        for (int k = start; k < end; k++)
        {
            if (text[k] == separator)
            {
                positions[++count] = k;
            }
        }

        positions[++count] = end;
        return count;
    }

    /**
     * Returns a copy of text with break spaces replaced by newlines, leaving the input unchanged.
     * findBreak always measures the original text, and scanning resumes just after each break.
     * Existing newlines also count as breaks. textHeight becomes lines times line height: 2
     * breaks, spacing 2 and height 12 give 42.
     */
    final byte[] wrapText(byte text[], int maxWidth)
    {
        int pos = 0;
        int length = text.length;
        byte wrapped[] = new byte[length];
        System.arraycopy(text, 0, wrapped, 0, length);
        int breaks = 0;
        int lineEnd;
        for (; pos < length; pos = lineEnd + 1)
        {
            if ((lineEnd = findBreak(text, pos, maxWidth)) < length)
            {
                wrapped[lineEnd] = 10;
                breaks++;
            }
        }

        textHeight = (breaks + 1) * (lineSpacing + (frameHeights[0] & 0xff));
        return wrapped;
    }

    /**
     * This measures word by word through layoutText, which overwrites maxLineWidth, textHeight and
     * lineWidths. Spaces count frame 0's width without spacing. The result is pos if the text up
     * to the end or a newline fits, and otherwise the last space before the word that overflowed.
     */
    private int findBreak(byte text[], int start, int maxWidth)
    {
        int pos = start;
        int length = text.length;
        boolean inWord = true;
        int width = 0;
        int lastBreak = pos;
        int wordStart = pos;
        int ch = 0;
        // Alternates between words (inWord) and runs of spaces. A word is measured only when the
        // space after it, the end or a newline is reached.
        while (width < maxWidth)
        {
            if (pos < length)
            {
                ch = text[pos] & 0xff;
            }
            if (pos == length || ch == 10)
            {
                if (inWord)
                {
                    rangeStart = wordStart;
                    rangeEnd = pos;
                    layoutText(text);
                    rangeStart = -1;
                    rangeEnd = -1;
                    width += maxLineWidth;
                }
                if (width < maxWidth)
                {
                    return pos;
                } else
                {
                    return lastBreak;
                }
            }
            if (inWord)
            {
                // a space followed by '-', '!' or '?' does not end the word
                if (ch == 32 && (pos >= length - 1 || text[pos + 1] != 45 && text[pos + 1] != 33 && text[pos + 1] != 63))
                {
                    rangeStart = wordStart;
                    rangeEnd = pos;
                    layoutText(text);
                    rangeStart = -1;
                    rangeEnd = -1;
                    width += maxLineWidth;
                    if (width >= maxWidth)
                    {
                        return lastBreak;
                    }
                    // lastBreak marks the space after the last word that fitted. For maxWidth 50,
                    // words of 20 and 30 and a space of 4, the total reaches 54, so the position
                    // of that first space is returned.
                    lastBreak = pos;
                    inWord = false;
                } else
                {
                    pos++;
                }
            } else
            if (ch == 32)
            {
                // Each space between words adds frame 0's width.
                width += getFirstFrameWidth();
                pos++;
            } else
            {
                wordStart = pos;
                inWord = true;
            }
        }
        return lastBreak;
    }

    final void drawWrappedText(Graphics g, byte text[], int x, int y, int anchor)
    {
        // Expects the line breaks to be in the text already, for example from wrapText.
        drawLines(g, text, x, y, anchor, 0, text.length);
    }

    /**
     * Splits the range at newlines and draws each line through drawText with the same anchor. For
     * BOTTOM, y first rises by (lines - 1) line heights, and drawText's own BOTTOM handling then
     * lifts each single line by its height, so the last line ends at y. positions holds 100
     * entries, so at most 98 newlines.
     */
    private void drawLines(Graphics g, byte text[], int x, int y, int anchor, int start, int end)
    {
        int positions[] = new int[100];
        int lineCount = findSeparators(text, start, end, '\n', positions);
        int lineHeight = lineSpacing + (frameHeights[0] & 0xff);
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= lineHeight * (lineCount - 1);
        } else
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= (lineHeight * (lineCount - 1)) >> 1;
        }
        for (int line = 0; line < lineCount; line++)
        {
            rangeStart = positions[line] + 1;
            rangeEnd = positions[line + 1];
            drawText(g, text, x, y + line * lineHeight, anchor);
        }

        // Replaces the single-line textHeight that drawText left with the height of the whole
        // block.
        textHeight = lineHeight * lineCount;
        rangeStart = -1;
        rangeEnd = -1;
    }

    final void selectPalette(int palette)
    {
        // A palette at or above paletteCount is ignored and the current one stays.
        if (palette < paletteCount)
        {
            currentPalette = palette;
        }
    }

    /**
     * Sets the alpha of every entry that is not fully transparent. An entry set to alpha 0 fails
     * the test from then on, so a later call with 255 leaves it transparent. Frames already cached
     * by prepareFrames keep their old colors.
     */
    final void setPaletteAlpha(int palette, int alpha)
    {
        int value = alpha & 0xff;
        for (int k = 0; k < palettes[palette].length; k++)
        {
            if ((palettes[palette][k] & 0xff000000) != 0)
            {
                palettes[palette][k] = value << 24 | palettes[palette][k] & 0xffffff;
            }
        }

    }

    /**
     * Expands the frame into palette indices in Game.indexBuffer, which must hold width * height
     * bytes, then rescales them through scaleFrame. Only the run-length and uncompressed formats
     * are handled; for the packed nibble and bit formats it returns null.
     */
    private int[] decodeScaled(int frame)
    {
        if (pixelData == null || pixelOffsets == null)
        {
            return null;
        }
        int width = frameWidths[frame] & 0xffff;
        int height = frameHeights[frame] & 0xffff;
        byte source[] = pixelData;
        int pos = pixelOffsets[frame];
        int out = 0;
        int count = width * height;
        byte indices[] = Game.indexBuffer;
        int palette[];
        if ((palette = palettes[currentPalette]) == null)
        {
            return null;
        }
        if (compression == 25840)
        {
            while (out < count)
            {
                int code = source[pos++] & 0xff;
                int index = code & pixelMask;
                int run = code >> pixelShift;
                while (run-- >= 0)
                {
                    indices[out++] = (byte) index;
                }
            }
        } else
        if (compression == 10225)
        {
            while (out < count)
            {
                int code;
                if ((code = source[pos++] & 0xff) > 127)
                {
                    int index = source[pos++] & 0xff;
                    for (code -= 128; code-- > 0;)
                    {
                        indices[out++] = (byte) index;
                    }

                } else
                {
                    indices[out++] = (byte) code;
                }
            }
        } else
        if (compression == 22258)
        {
            while (out < count)
            {
                int code;
                if ((code = source[pos++] & 0xff) > 127)
                {
                    for (code -= 128; code-- > 0;)
                    {
                        indices[out++] = source[pos++];
                    }

                } else
                {
                    // The index byte is stepped over first, and the loop then copies it from
                    // source[pos - 1].
                    pos++;
                    while (code-- > 0)
                    {
                        indices[out++] = source[pos - 1];
                    }

                }
            }
        } else
        if (compression == 22018)
        {
            System.arraycopy(source, pos, indices, 0, count);
        } else
        {
            return null;
        }
        Graphics g = null;
        // In scaleMode 2, a blank image that prepareFrames made for this frame becomes the drawing
        // target. scaleFrame then draws into it and returns null.
        if (scaleMode == 2 && frameImages != null && frameImages[currentPalette] != null && frameImages[currentPalette][frame] != null)
        {
            g = frameImages[currentPalette][frame].getGraphics();
        }
        return scaleFrame(indices, palette, width, height, scaledWidths[frame], scaledHeights[frame], g);
    }

    private int[] scaleFrame(byte indices[], int palette[], int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, Graphics g)
    {
        // With an image to draw into (g, in scaleMode 2), rows are collected in scratchPixels and
        // drawn into the image whenever the band fills or the last row is reached. Otherwise, the
        // whole result stays in scratchPixels, which must hold targetWidth * targetHeight.
        int bandRows = targetHeight;
        if (g != null)
        {
            bandRows = scratchPixels.length / targetWidth;
        }
        int out = 0;
        int band = 0;
        // The steps are 16.16 fixed point. Source width 32 and target width 48 give stepX 43690,
        // and target column 47 reads source column 47 * 43690 >> 16 = 31.
        int stepX = (sourceWidth << 16) / targetWidth;
        int stepY = (sourceHeight << 16) / targetHeight;
        // configured is static, so once any instance calls configure, every instance scales with
        // bilinear filtering; before that it uses nearest neighbour.
        if (configured)
        {
            // bilinear filtering in 16.16 fixed point
            for (int row = 0; row < targetHeight; row++)
            {
                int y0 = row * stepY >> 16;
                int y1 = y0 + 1;
                if (y1 >= sourceHeight)
                {
                    y1 = y0;
                }
                int fractionY = row * stepY - (y0 << 16);
                int row0 = y0 * sourceWidth;
                int row1 = y1 * sourceWidth;
                for (int col = 0; col < targetWidth; col++)
                {
                    int x0 = col * stepX >> 16;
                    int x1 = x0 + 1;
                    if (x1 >= sourceWidth)
                    {
                        x1 = x0;
                    }
                    int fractionX = col * stepX - (x0 << 16);
                    int topLeft = palette[indices[x0 + row0] & 0xff];
                    int topRight = palette[indices[x1 + row0] & 0xff];
                    int bottomLeft = palette[indices[x0 + row1] & 0xff];
                    int bottomRight = palette[indices[x1 + row1] & 0xff];
                    int alphaTL = topLeft >> 24 & 0xff;
                    int alphaTR = topRight >> 24 & 0xff;
                    int alphaBL = bottomLeft >> 24 & 0xff;
                    int alphaBR = bottomRight >> 24 & 0xff;
                    // Pixels that are not fully opaque turn into opaque black before the colors
                    // blend, so transparent neighbours pull edge colors toward black.
                    if (alphaTL < 255)
                    {
                        topLeft = 0xff000000;
                    }
                    if (alphaTR < 255)
                    {
                        topRight = 0xff000000;
                    }
                    if (alphaBL < 255)
                    {
                        bottomLeft = 0xff000000;
                    }
                    if (alphaBR < 255)
                    {
                        bottomRight = 0xff000000;
                    }
                    int blueTL = topLeft & 0xff;
                    int greenTL = topLeft >> 8 & 0xff;
                    int redTL = topLeft >> 16 & 0xff;
                    int blueTR = topRight & 0xff;
                    int greenTR = topRight >> 8 & 0xff;
                    int redTR = topRight >> 16 & 0xff;
                    int blueBL = bottomLeft & 0xff;
                    int greenBL = bottomLeft >> 8 & 0xff;
                    int redBL = bottomLeft >> 16 & 0xff;
                    int blueBR = bottomRight & 0xff;
                    int greenBR = bottomRight >> 8 & 0xff;
                    int redBR = bottomRight >> 16 & 0xff;
                    int alphaTop = ((alphaTR - alphaTL) * fractionX >> 16) + alphaTL;
                    int alphaBottom = ((alphaBR - alphaBL) * fractionX >> 16) + alphaBL;
                    // Alpha is interpolated, then cut to fully opaque or fully clear. Halfway
                    // between alpha 255 and 0, (-255 * 32768) >> 16 is -128, giving 127, so that
                    // pixel becomes transparent.
                    int alpha = ((((alphaBottom - alphaTop) * fractionY >> 16) + alphaTop) & 0xff) > 127 ? 255 : 0;
                    int blueTop = ((blueTR - blueTL) * fractionX >> 16) + blueTL;
                    int blueBottom = ((blueBR - blueBL) * fractionX >> 16) + blueBL;
                    int blue = (((blueBottom - blueTop) * fractionY >> 16) + blueTop) & 0xff;
                    int greenTop = ((greenTR - greenTL) * fractionX >> 16) + greenTL;
                    int greenBottom = ((greenBR - greenBL) * fractionX >> 16) + greenBL;
                    int green = (((greenBottom - greenTop) * fractionY >> 16) + greenTop) & 0xff;
                    int redTop = ((redTR - redTL) * fractionX >> 16) + redTL;
                    int redBottom = ((redBR - redBL) * fractionX >> 16) + redBL;
                    int red = (((redBottom - redTop) * fractionY >> 16) + redTop) & 0xff;
                    scratchPixels[col + out] = alpha << 24 | red << 16 | green << 8 | blue;
                }

                // out counts the ints in the current band. A band is flushed when it fills or the
                // last row is done, at y = band * bandRows. For scratchPixels of 1000, a target
                // width of 100 and a height of 25, the bands start at rows 0, 10 and 20 with
                // heights 10, 10 and 5.
                if ((out += targetWidth) >= bandRows * targetWidth || row == targetHeight - 1)
                {
                    if (g != null)
                    {
                        if (GameFlags.useDirectGraphics)
                        {
                            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                            directGraphics.drawPixels(scratchPixels, true, 0, targetWidth, 0, band * bandRows, targetWidth, out / targetWidth, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                        } else
                        {
                            g.drawRGB(scratchPixels, 0, targetWidth, 0, band * bandRows, targetWidth, out / targetWidth, true);
                        }
                    }
                    band++;
                    out = 0;
                }
            }

        } else
        {
            for (int row = 0; row < targetHeight; row++)
            {
                // Nearest neighbour takes the floor of row * stepY and of col * stepX.
                int sourceRow = (row * stepY >> 16) * sourceWidth;
                for (int col = 0; col < targetWidth; col++)
                {
                    int index = indices[(col * stepX >> 16) + sourceRow] & 0xff;
                    scratchPixels[col + out] = palette[index];
                }

                if ((out += targetWidth) >= bandRows * targetWidth || row == targetHeight - 1)
                {
                    if (g != null)
                    {
                        if (GameFlags.useDirectGraphics)
                        {
                            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                            directGraphics.drawPixels(scratchPixels, true, 0, targetWidth, 0, band * bandRows, targetWidth, out / targetWidth, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                        } else
                        {
                            g.drawRGB(scratchPixels, 0, targetWidth, 0, band * bandRows, targetWidth, out / targetWidth, true);
                        }
                    }
                    band++;
                    out = 0;
                }
            }

        }
        if (g != null)
        {
            return null;
        } else
        {
            return scratchPixels;
        }
    }

    /**
     * Uses the static defaultLayout shared by every instance.
     */
    public final void configureDefault(int mode, boolean accumulate)
    {
        configure(mode, accumulate, defaultLayout);
    }

    /**
     * Sets the reference screen size for a layout id; unknown ids get the same 176 by 220 as id 1.
     * The factors keep 12 fractional bits, so a 480-wide canvas over a 240-wide layout gives 8192,
     * which is 2.0. scalingEnabled is set just above, so the factors are computed on every call.
     * Sizes change only when applyScaling runs afterwards.
     */
    public final void configure(int mode, boolean accumulate, int layout)
    {
        configured = true;
        scalingEnabled = true;
        accumulateOffsets = accumulate;
        if (layout == 0)
        {
            layoutWidth = 240;
            layoutHeight = 320;
        } else
        if (layout == 1)
        {
            layoutWidth = 176;
            layoutHeight = 220;
        } else
        if (layout == 3)
        {
            layoutWidth = 280;
            layoutHeight = 320;
        } else
        if (layout == 4)
        {
            layoutWidth = 320;
            layoutHeight = 240;
        } else
        if (layout == 9)
        {
            layoutWidth = 240;
            layoutHeight = 320;
        } else
        if (layout == 5)
        {
            layoutWidth = 400;
            layoutHeight = 300;
        } else
        if (layout == 6)
        {
            layoutWidth = 370;
            layoutHeight = 300;
        } else
        if (layout == 7)
        {
            layoutWidth = 352;
            layoutHeight = 316;
        } else
        if (layout == 8)
        {
            layoutWidth = 291;
            layoutHeight = 291;
        } else
        {
            layoutWidth = 176;
            layoutHeight = 220;
        }
        canvasWidth = Game.canvasWidth;
        canvasHeight = Game.canvasHeight;
        scaleMode = mode;
        if (scalingEnabled)
        {
            scaleXFixed = (Game.canvasWidth << 12) / layoutWidth;
            scaleYFixed = (Game.canvasHeight << 12) / layoutHeight;
        }
    }

    private int scaleX(int value)
    {
        int scaled;
        // Both axes scale by the larger of the two factors. scaleX takes the vertical factor when
        // it is bigger, and otherwise uses canvasWidth / layoutWidth, which is the horizontal one.
        // This keeps the aspect ratio. A nonzero value that rounds to 0 becomes ±1, so a size of 3
        // at factor 0.25 stays 1 pixel.
        if ((scaled = scalingEnabled && scaleYFixed > scaleXFixed ? value * scaleYFixed >> 12 : value * canvasWidth / layoutWidth) == 0)
        {
            if (value < 0)
            {
                return -1;
            }
            if (value > 0)
            {
                return 1;
            }
        }
        return scaled;
    }

    private int scaleY(int value)
    {
        int scaled;
        // Mirrors scaleX with the axes swapped. For a 240 by 400 canvas and a 240 by 320 layout,
        // scaleX uses the vertical factor 5120 and scaleY uses 400 / 320, so both scale by 1.25.
        if ((scaled = scalingEnabled && scaleXFixed > scaleYFixed ? value * scaleXFixed >> 12 : value * canvasHeight / layoutHeight) == 0)
        {
            if (value < 0)
            {
                return -1;
            }
            if (value > 0)
            {
                return 1;
            }
        }
        return scaled;
    }

    /**
     * Allocates fresh arrays each time. The short casts keep sizes in 16 bits, and they are read
     * back with & 0xffff.
     */
    private void scaleFrameSizes()
    {
        scaledWidths = new short[frameWidths.length];
        scaledHeights = new short[frameHeights.length];
        for (int i = 0; i < frameWidths.length; i++)
        {
            scaledWidths[i] = (short) scaleX(frameWidths[i] & 0xffff);
            scaledHeights[i] = (short) scaleY(frameHeights[i] & 0xffff);
        }

    }

    /**
     * Scales the record offsets in place, so running applyScaling twice scales them twice. A
     * record listed by several groups is scaled once for each group that lists it.
     */
    private void scaleRecords()
    {
        for (int group = 0; group < groupLengths.length; group++)
        {
            int recordCount = groupLengths[group] & 0xff;
            for (int record = 0; record < recordCount; record++)
            {
                int at = groupStarts[group] + record << 2;
                glyphRecords[at + 1] = (short) scaleX(glyphRecords[at + 1]);
                glyphRecords[at + 2] = (short) scaleY(glyphRecords[at + 2]);
            }

        }

    }

    /**
     * The last parameter is exclusive, and -1 means the group's length. It reads scaledHeights, so
     * scaleFrameSizes must run first.
     */
    private void accumulateY(int group, int first, int last)
    {
        if (last == -1)
        {
            last = groupLengths[group] & 0xff;
        }
        for (int record = first + 1; record < last; record++)
        {
            int previous = groupStarts[group] + record - 1 << 2;
            // Records stack downward: each y becomes the previous record's y plus that record's
            // scaled frame height, and record first keeps its own y. For y0 = 0 and heights 10
            // and 12, this gives y1 = 10 and y2 = 22.
            glyphRecords[(groupStarts[group] + record << 2) + 2] = (short) (glyphRecords[previous + 2] + scaledHeights[glyphRecords[previous] & 0xff]);
        }

    }

    /**
     * Stacks records left to right, the way accumulateY stacks them downward, using scaledWidths.
     * The caller must run applyScaling first, or scaledWidths is still null.
     */
    public final void accumulateX(int group, int first, int last)
    {
        if (last == -1)
        {
            last = groupLengths[group] & 0xff;
        }
        for (int record = first + 1; record < last; record++)
        {
            int previous = groupStarts[group] + record - 1 << 2;
            glyphRecords[(groupStarts[group] + record << 2) + 1] = (short) (glyphRecords[previous + 1] + scaledWidths[glyphRecords[previous] & 0xff]);
        }

    }

    /**
     * The order matters: sizes are scaled first, then offsets, then the stacking, which adds the
     * scaled sizes. configure must run before this, because the layout size is a divisor.
     */
    public final void applyScaling()
    {
        scaleFrameSizes();
        scaleRecords();
        if (accumulateOffsets)
        {
            for (int group = 0; group < groupLengths.length; group++)
            {
                accumulateY(group, 0, -1);
            }

        }
    }

    // table for the standard CRC-32 polynomial
    public static void initCrcTable()
    {
        // Must run once before prepareFrames rebuilds an embedded image, because computeCrc reads
        // this static table. Each entry is its byte index put through 8 shift steps, least
        // significant bit first.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++)
        {
            int c = n;
            for (int k = 8; k > 0; k--)
            {
                if ((c & 1) == 1)
                {
                    c = 0xedb88320 ^ (c >>> 1);
                } else
                {
                    c = c >>> 1;
                }
            }

            crcTable[n] = c;
        }

    }

    /**
     * Computes a CRC-32 with the register inverted before and after. Passing crc 0 starts a fresh
     * checksum. The sign extension of each data byte only affects high bits, which the & 0xff
     * removes.
     */
    private static int computeCrc(byte data[], int offset, int length, int crc)
    {
        for (crc ^= 0xffffffff; length-- != 0;)
        {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
        }

        return crc ^ 0xffffffff;
    }

    /**
     * The reference screen size that configure picks for the layout id.
     */
    int layoutWidth;
    int layoutHeight;
    int canvasWidth;
    int canvasHeight;
    /**
     * 0 uses the stored sizes, and any other value uses scaledWidths and scaledHeights. In mode 2,
     * prepareFrames and decodeScaled also render scaled frames into mutable images.
     */
    int scaleMode = 0;
    /**
     * Canvas over layout size, with 12 fractional bits.
     */
    int scaleXFixed;
    int scaleYFixed;
    boolean scalingEnabled;
    /**
     * Static, so one configure call switches scaleFrame to bilinear filtering for every instance.
     */
    static boolean configured;
    /**
     * Shared scratch box for computeBounds and the measuring methods, laid out as left, top, right
     * and bottom.
     */
    static int clipBox[] = new int[4];
    /**
     * Indexed by the three low flip bits to get drawRegion's transform argument.
     */
    static final int transformTable[] = {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    static int pixelTransforms[] = null;
    /**
     * Written by layoutText and drawText, and read by findBreak right after each layout.
     */
    static int maxLineWidth;
    static int textHeight;
    static byte glyphIndexMap[];
    /**
     * Extra pixels added between lines on top of frame 0's height.
     */
    private int lineSpacing = 0;
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * The palette in force when drawText began.
     */
    int savedPalette;
    /**
     * Widths of up to 20 lines from the last layoutText call.
     */
    static int lineWidths[] = new int[20];
    /**
     * Set outside this class. It must hold the largest decoded frame, and at least one scaled row
     * when scaleFrame draws in bands.
     */
    static int scratchPixels[] = null;
    /**
     * The overlay ARGB that Texture.refresh takes from decodeFrame and blends in.
     */
    static int pixelBuffer[] = null;
    /**
     * Frame count read from the header.
     */
    int frameCount;
    /**
     * Either a per-frame origin or, with an embedded image, the frame's top-left inside that
     * image.
     */
    short frameOriginX[];
    short frameOriginY[];
    short frameWidths[];
    short frameHeights[];
    /**
     * Record count of each group, read unsigned.
     */
    byte groupLengths[];
    /**
     * Index of each group's first record in glyphRecords.
     */
    short groupStarts[];
    /**
     * Four shorts per record: target, x, y and attributes. The low nibble of the attributes holds
     * flip bits, and 0x10 marks a nested group.
     */
    short glyphRecords[];
    byte sequenceLengths[];
    short sequenceStarts[];
    /**
     * Raw 5-byte sequence entries.
     */
    byte sequenceRecords[];
    int rawPalettes[][];
    /**
     * Section bits from the header, tested by loadFrom, prepareFrames and drawFrame.
     */
    int flags;
    /**
     * Sixteen palette slots of ARGB entries, indexed by currentPalette while decoding.
     */
    int palettes[][];
    byte paletteBytes[][];
    /**
     * Color and alpha blocks for each palette, spliced into the embedded image by prepareFrames.
     */
    byte packedImageData[];
    int paletteCount;
    int paletteSize;
    /**
     * Palette used for decoding and caching lookups. drawText changes it temporarily and restores
     * it.
     */
    private int currentPalette;
    short compression;
    int pixelMask;
    int pixelShift;
    /**
     * Either every frame's compressed bytes joined end to end, or the bytes of the embedded image.
     */
    byte pixelData[];
    /**
     * Start of each frame's compressed bytes in pixelData.
     */
    int pixelOffsets[];
    /**
     * Cached images, indexed by palette and then frame. An embedded image keeps its whole image in
     * frame slot 0.
     */
    Image frameImages[][];
    /**
     * Cached ARGB buffers, indexed by palette and frame, for the DirectGraphics path.
     */
    int frameBuffers[][][];
    /**
     * Row length of the embedded image's ARGB buffer.
     */
    int packedWidth;
    static int defaultLayout = 0;
    /**
     * When set, applyScaling stacks each group's records downward.
     */
    boolean accumulateOffsets = false;
    /**
     * Null until applyScaling runs; read whenever scaleMode is nonzero.
     */
    short scaledWidths[] = null;
    short scaledHeights[] = null;
    /**
     * Filled by initCrcTable and shared by every instance.
     */
    public static int crcTable[];

}
