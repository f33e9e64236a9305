/*
 * Keeps a table of three banks of 200 texture slots each and hands out Texture handles for those
 * slots. create queues each handle. Plain handles share one Texture2D per slot, while
 * backdrop-built handles get their own Texture2D tied to a BackdropImage per slot, and every
 * Texture2D starts on the blank image. loadResources fills bank 0 from resource files and
 * loadImages fills banks 1 and 2 from archives; both can resume through a cursor they share.
 * applyPending then finishes the queued handles by rebuilding backdrop pixels or copying slot
 * sizes, so it should run after the loaders have stored that data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class Texture
{

    Texture()
    {
    }

    /**
     * Must run before create, because every new Texture2D is built on m_blankImage, the 8x8 RGB
     * placeholder that released textures also return to.
     */
    public static void init()
    {
        Image image = Image.createImage(8, 8);
        m_blankImage = new Image2D(Image2D.RGB, image);
        // With every ready flag cleared, the next load passes treat every slot as not yet loaded.
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 200; j++)
            {
                m_ready[i][j] = false;
            }

        }

    }

    // flags: bit 1 = built from a backdrop image, bit 2 = skip refresh, bit 4 = half size
    public static Texture create(int bank, int slot, boolean alpha, boolean mipmap, int wrapS, int wrapT, boolean fromBackdrop, boolean halfSize)
    {
        // An unknown bank or a negative slot gives null; nothing is queued and no slot entry is
        // made.
        if(bank < 0 || bank >= 3 || slot < 0 || slot > 200)
        {
            return null;
        }
        Texture texture = new Texture();
        texture.m_bank = (byte)bank;
        texture.m_index = (short)slot;
        texture.flags = 0;
        if(fromBackdrop)
        {
            texture.flags |= 1;
        }
        if(halfSize)
        {
            texture.flags |= 4;
        }
        // Palette and group both start at 0, so a backdrop handle shows group 0 in palette 0 until
        // they are changed before refresh.
        texture.m_palette = 0;
        texture.m_group = 0;
        // Every handle goes into the queue for applyPending, and only applyPending sets
        // m_pendingCount back to zero; the queue has 1000 positions.
        m_pending[m_pendingCount++] = texture;
        if(fromBackdrop)
        {
            BackdropImage backdrop = m_backdrops[bank][slot];
            // For backdrop handles, alpha is stored on every create, so the latest call for the
            // slot decides it.
            m_alpha[bank][slot] = alpha;
            // Handles for the same bank and slot share one BackdropImage, and only the first
            // create allocates it.
            if(backdrop == null)
            {
                backdrop = new BackdropImage();
                m_backdrops[bank][slot] = backdrop;
            }
            texture.m_backdrop = backdrop;
            // Each backdrop handle has its own Texture2D, so handles sharing a slot can show
            // different palettes or groups after refresh.
            texture.m_image2d = new Texture2D(m_blankImage);
            // With mipmap on, the level filter follows GameFlags.linearFiltering; without it only
            // the base level is sampled. The image filter follows the same flag.
            texture.m_image2d.setFiltering(mipmap ? GameFlags.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST : Texture2D.FILTER_BASE_LEVEL, GameFlags.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST);
            texture.m_image2d.setWrapping(wrapS, wrapT);
            texture.m_image2d.setBlending(Texture2D.FUNC_REPLACE);
        } else
        {
            // Plain handles for a slot share one Texture2D, so alpha, filtering and wrapping come
            // from the first create for that slot and later arguments are ignored.
            Texture2D shared = m_textures[bank][slot];
            if(shared == null)
            {
                shared = new Texture2D(m_blankImage);
                m_textures[bank][slot] = shared;
                m_alpha[bank][slot] = alpha;
                shared.setFiltering(mipmap ? GameFlags.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST : Texture2D.FILTER_BASE_LEVEL, GameFlags.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST);
                shared.setWrapping(wrapS, wrapT);
                shared.setBlending(Texture2D.FUNC_REPLACE);
            }
            texture.m_image2d = shared;
        }
        return texture;
    }

    /**
     * Clears the whole slot, not just this handle: the table entries, the ready flag and the
     * slot's BackdropImage are dropped. Other handles on the slot keep their Texture2D, but the
     * loaders no longer fill it because the slot's texture entry is null.
     */
    public final void release()
    {
        if(m_image2d != null)
        {
            // Pointing back at the blank image drops the reference to the loaded Image2D; for a
            // plain handle this is the shared Texture2D, so every handle on that slot turns blank.
            m_image2d.setImage(m_blankImage);
        }
        m_backdrop = null;
        m_image = null;
        m_image2d = null;
        m_images[m_bank][m_index] = null;
        m_textures[m_bank][m_index] = null;
        if(m_backdrops[m_bank][m_index] != null)
        {
            m_backdrops[m_bank][m_index].release();
            m_backdrops[m_bank][m_index] = null;
        }
        m_ready[m_bank][m_index] = false;
    }

    /**
     * Empties every slot and clears all ready flags; handles created earlier still hold Texture2D
     * objects that are no longer in the tables.
     */
    public static void clearAll()
    {
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 200; j++)
            {
                m_images[i][j] = null;
                m_textures[i][j] = null;
                if(m_backdrops[i][j] != null)
                {
                    m_backdrops[i][j].release();
                    m_backdrops[i][j] = null;
                }
                m_ready[i][j] = false;
            }

        }

        // Collection is requested once, after every reference is dropped.
        System.gc();
    }

    /**
     * Frees only the backdrop pixel data and forgets each slot's BackdropImage; Image2D and
     * Texture2D entries stay, and only slots that had a backdrop are marked not ready. Handles
     * keep their own m_backdrop reference.
     */
    public static void clearSources()
    {
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 200; j++)
            {
                if(m_backdrops[i][j] != null)
                {
                    m_backdrops[i][j].clearPixelData();
                    m_backdrops[i][j] = null;
                    m_ready[i][j] = false;
                }
            }

        }

        System.gc();
    }

    /**
     * The three incremental passes share this cursor, so a negative limit in any of them restarts
     * it at bank 0 and index 0; m_lastBank -1 means no archive is recorded as open.
     */
    public static void resetCursor()
    {
        m_cursorBank = 0;
        m_cursorIndex = 0;
        m_lastBank = -1;
    }

    /**
     * Incremental loader for banks 1 and 2. A positive limit caps the slots loaded per call and
     * returns -1 to resume at the saved cursor; a negative limit restarts; 0 loads everything and
     * returns 0.
     */
    public static int loadImages(int limit)
    {
        if(limit < 0)
        {
            resetCursor();
        }
        int loaded = 0;
        // The saved slot applies only to the first bank scanned; every later bank starts from slot
        // 0.
        int startSlot = m_cursorIndex;
        for(int bank = m_cursorBank; bank < 3; bank++)
        {
            for(int slot = startSlot; slot < m_bankCounts[bank]; slot++)
            {
                // The cursor is saved before the cap check, so a -1 return resumes at exactly this
                // slot. With limit 5 and seven pending slots in bank 1, slots 0 to 4 load, the
                // check stops at slot 5, and the next call loads slots 5 and 6.
                m_cursorBank = bank;
                m_cursorIndex = slot;
                // The cap is checked before the next load, so exactly limit slots are done per
                // call.
                if(limit > 0 && loaded >= limit)
                {
                    return -1;
                }
                // Bank 0 is never loaded here, since loadResources covers it. A slot loads when it
                // has a shared Texture2D that is not yet ready, and this branch takes priority
                // over a backdrop for the same slot.
                if(m_textures[bank][slot] != null && !m_ready[bank][slot] && bank != 0)
                {
                    // The bank's archive opens on the first slot that needs it and stays open
                    // across a capped return, so a resumed call reads from it without reopening;
                    // m_lastBank records that it is open.
                    if(m_lastBank < 0)
                    {
                        Game.openArchive(m_dirNames[bank], false);
                        m_lastBank = bank;
                    }
                    // Archive entries are read by slot number.
                    byte data[] = Game.readEntry(slot, false);
                    Image image = Image.createImage(data, 0, data.length);
                    m_width[bank][slot] = (short)image.getWidth();
                    m_height[bank][slot] = (short)image.getHeight();
                    // The slot's alpha flag chooses RGBA or RGB. The width and height stored above
                    // are what applyPending copies into plain handles.
                    m_images[bank][slot] = new Image2D(m_alpha[bank][slot] ? Image2D.RGBA : Image2D.RGB, image);
                    m_textures[bank][slot].setImage(m_images[bank][slot]);
                } else
                {
                    // Empty slots, slots already ready, and all of bank 0 are skipped without
                    // counting toward the limit.
                    if(m_backdrops[bank][slot] == null || m_ready[bank][slot] || bank == 0)
                    {
                        continue;
                    }
                    if(m_lastBank < 0)
                    {
                        Game.openArchive(m_dirNames[bank], false);
                        m_lastBank = bank;
                    }
                    m_backdrops[bank][slot].loadFrom(Game.readEntry(slot, false), 0);
                }
                // Ready stops any later pass, restarted or resumed, from loading the slot again.
                m_ready[bank][slot] = true;
                loaded++;
            }

            startSlot = 0;
            // The archive is closed after each bank, so the next bank opens its own directory.
            if(m_lastBank >= 0)
            {
                Game.closeArchive();
                m_lastBank = -1;
            }
        }

        // Cursor bank 3 marks the pass finished; a later call with a limit of zero or more scans
        // nothing and returns 0.
        m_cursorBank = 3;
        return 0;
    }

    /**
     * Fills bank 0 from files named by m_textureFiles[slot]: plain slots from a .png image,
     * backdrop slots from a .tex file read into Game.buffer. The limit and return value work as in
     * loadImages, and m_cursorIndex is shared with it, so a new pass should begin with a negative
     * limit.
     */
    public static int loadResources(int limit)
    {
        if(limit < 0)
        {
            resetCursor();
        }
        int loaded = 0;
        for(int slot = m_cursorIndex; slot < m_bankCounts[0]; slot++)
        {
            m_cursorIndex = slot;
            if(limit > 0 && loaded >= limit)
            {
                return -1;
            }
            // When a slot has both a Texture2D and a backdrop, only the image is loaded, and the
            // slot is then marked ready.
            if(m_textures[0][slot] != null && !m_ready[0][slot])
            {
                Image image = null;
                try
                {
                    image = Game.loadImage((new StringBuffer("/res/")).append(m_textureFiles[slot]).append(".png").toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // The sizes go into the slot tables for applyPending.
                m_width[0][slot] = (short)image.getWidth();
                m_height[0][slot] = (short)image.getHeight();
                m_images[0][slot] = new Image2D(m_alpha[0][slot] ? Image2D.RGBA : Image2D.RGB, image);
                m_textures[0][slot].setImage(m_images[0][slot]);
            } else
            {
                if(m_backdrops[0][slot] == null || m_ready[0][slot])
                {
                    continue;
                }
                Game.loadFile((new StringBuffer("/res/")).append(m_textureFiles[slot]).append(".tex").toString());
                m_backdrops[0][slot].loadFrom(Game.buffer, 0);
            }
            m_ready[0][slot] = true;
            loaded++;
        }

        // Setting the cursor to the bank 0 count, 164, makes later calls with a limit of zero or
        // more return 0 at once.
        m_cursorIndex = m_bankCounts[0];
        return 0;
    }

    /**
     * Finishes queued handles; backdrop handles count toward the cap limit, plain ones only copy
     * sizes and do not.
     */
    public static int applyPending(int limit)
    {
        if(limit < 0)
        {
            resetCursor();
        }
        int done = 0;
        // Scans all 1000 queue positions instead of stopping at m_pendingCount, skipping empty
        // ones. It resumes from m_cursorIndex, which the loaders also move, so a pass normally
        // starts with a negative limit.
        for(int index = m_cursorIndex; index < 1000; index++)
        {
            m_cursorIndex = index;
            if(limit > 0 && done >= limit)
            {
                return -1;
            }
            if(m_pending[index] != null)
            {
                Texture texture = m_pending[index];
                // Backdrop handles need refresh to build their pixels. Bit 2 skips that step, but
                // the handle still counts toward the limit.
                if((texture.flags & 1) != 0)
                {
                    if((texture.flags & 2) == 0)
                    {
                        texture.refresh();
                    }
                    done++;
                } else
                {
                    // Plain handles only copy the size a loader stored for their slot; a slot that
                    // was never loaded still holds zero.
                    texture.m_pixelWidth = m_width[texture.m_bank][texture.m_index];
                    texture.m_pixelHeight = m_height[texture.m_bank][texture.m_index];
                }
                // Each entry is cleared once handled, so a resumed call does not process it again.
                m_pending[index] = null;
            }
        }

        // The count returns to zero only after the whole queue has been scanned, so create fills
        // the queue from the start again only after a complete pass.
        m_pendingCount = 0;
        m_cursorIndex = 1000;
        return 0;
    }

    final void setPalette(int palette)
    {
        m_palette = (byte)palette;
    }

    final void refresh()
    {
        // The size comes from the backdrop's sequence size for m_group; half-size handles halve
        // it, so a 64x32 sequence gives 32x16.
        m_pixelWidth = (short)m_backdrop.getSequenceWidth(m_group);
        m_pixelHeight = (short)m_backdrop.getSequenceHeight(m_group);
        if((flags & 4) != 0)
        {
            m_pixelWidth >>= 1;
            m_pixelHeight >>= 1;
        }
        // With mutable textures the Image2D is allocated once and its pixels are rewritten in
        // place; otherwise a new image is drawn and wrapped on each refresh.
        if(GameFlags.mutableTextures)
        {
            if(m_image == null)
            {
                System.gc();
                m_image = new Image2D(Image2D.RGB, m_pixelWidth, m_pixelHeight);
            }
            // The overlay fields are static, so whichever handle refreshes next receives the
            // overlay, and clearing it afterwards means it is applied only once.
            if(m_backdropRef != null)
            {
                try
                {
                    m_backdropRef.selectPalette(m_refPalette);
                    // The overlay rectangle starts at the position of its first record and runs to
                    // the sequence size, so that offset is taken off its width and height.
                    int refX = m_backdropRef.getRecordX(m_refGroup, 0);
                    int refY = m_backdropRef.getRecordY(m_refGroup, 0);
                    int refWidth = m_backdropRef.getSequenceWidth(m_refGroup) - refX;
                    int refHeight = m_backdropRef.getSequenceHeight(m_refGroup) - refY;
                    if(Game.halfResolution)
                    {
                        refX >>= 1;
                        refY >>= 1;
                        refWidth >>= 1;
                        refHeight >>= 1;
                    }
                    // Records take four entries each; the first entry of the group's first record
                    // is the frame number, masked to 0..255.
                    int refOffset = m_backdropRef.groupStarts[m_refGroup] << 2;
                    int refFrame = m_backdropRef.glyphRecords[refOffset] & 0xff;
                    // The whole overlay frame is decoded once into the shared pixel buffer, and
                    // then used piece by piece as the modules are visited.
                    BackdropImage.pixelBuffer = m_backdropRef.decodeFrame(refFrame, 0);
                    m_backdrop.selectPalette(m_palette);
                    int moduleCount = m_backdrop.getGroupLength(0);
                    // refColumn counts the overlay columns already blended, so each overlapping
                    // module continues where the previous one stopped.
                    int refColumn = 0;
                    for(int module = 0; module < moduleCount; module++)
                    {
                        // Because addition binds tighter than the shift, this is (groupStart +
                        // module) << 2, the start of that module's four-entry record.
                        int offset = m_backdrop.groupStarts[0] + module << 2;
                        int frame = m_backdrop.glyphRecords[offset] & 0xff;
                        // Each module is decoded into Game.buffer without alpha, halved for
                        // half-size handles, and the overlay is mixed in before the module is
                        // written to the image.
                        m_backdrop.decodeFrameTo(Game.buffer, frame, false, (flags & 4) != 0);
                        int moduleX = m_backdrop.getRecordX(m_group, module);
                        int moduleY = m_backdrop.getRecordY(m_group, module);
                        int moduleWidth = m_backdrop.getRecordWidth(m_group, module);
                        int moduleHeight = m_backdrop.getRecordHeight(m_group, module);
                        if((flags & 4) != 0)
                        {
                            moduleX >>= 1;
                            moduleY >>= 1;
                            moduleWidth >>= 1;
                            moduleHeight >>= 1;
                        }
                        // blend the overlay over the part of the module it covers
                        if(refX < moduleX + moduleWidth && refX + refWidth > moduleX)
                        {
                            // Example: a module at x 0 with width 64 and an overlay at x 40 with
                            // width 50 overlap. before is 40, so blending starts at module column
                            // 40, and because 64 < 90 the span is the module, giving columns = 64
                            // - 40 = 24.
                            int before = (moduleX + moduleWidth < refX ? moduleX + moduleWidth : refX) - moduleX;
                            int startColumn = 0 > before ? 0 : before;
                            int spanX;
                            int spanWidth;
                            if(moduleX + moduleWidth < refX + refWidth)
                            {
                                spanX = moduleX;
                                spanWidth = moduleWidth;
                            } else
                            {
                                spanX = refX;
                                spanWidth = refWidth;
                            }
                            int columns = spanX + spanWidth - (moduleX > refX ? moduleX : refX);
                            // Every overlay row is blended into the module buffer, shifted down by
                            // refY.
                            for(int row = 0; row < refHeight; row++)
                            {
                                for(int column = 0; column < columns; column++)
                                {
                                    int sourceColumn;
                                    int sourceRow;
                                    int sourceStride;
                                    if(Game.halfResolution)
                                    {
                                        sourceColumn = (refColumn + column) * 2;
                                        sourceRow = row * refWidth;
                                        sourceStride = 2;
                                    } else
                                    {
                                        sourceColumn = refColumn + column;
                                        sourceRow = row;
                                        sourceStride = refWidth;
                                    }
                                    // At half resolution the overlay source is read at every
                                    // second column, using refWidth as its row width.
                                    int source = sourceColumn + sourceRow * sourceStride;
                                    // The module buffer holds 3 bytes per pixel in rows of module
                                    // width moduleWidth.
                                    int target = (column + startColumn + (row + refY) * moduleWidth) * 3;
                                    // Mixes toward the overlay colour by alpha: base 100, source
                                    // 200 and alpha 128 give 100 + (100*128 >> 8) = 150, alpha 255
                                    // gives 199, and alpha 0 leaves the pixel unchanged.
                                    int argb = BackdropImage.pixelBuffer[source];
                                    int alpha = argb >> 24 & 0xff;
                                    if(alpha > 0)
                                    {
                                        int red = argb >> 16 & 0xff;
                                        int green = argb >> 8 & 0xff;
                                        int blue = argb & 0xff;
                                        int baseRed = Game.buffer[target + 0] & 0xff;
                                        int baseGreen = Game.buffer[target + 1] & 0xff;
                                        int baseBlue = Game.buffer[target + 2] & 0xff;
                                        Game.buffer[target + 0] = (byte)(baseRed + ((red - baseRed) * alpha >> 8));
                                        Game.buffer[target + 1] = (byte)(baseGreen + ((green - baseGreen) * alpha >> 8));
                                        Game.buffer[target + 2] = (byte)(baseBlue + ((blue - baseBlue) * alpha >> 8));
                                    }
                                }

                            }

                            refColumn += columns;
                        }
                        // Every module is written back, whether or not the overlay reached it.
                        m_image.set(moduleX, moduleY, moduleWidth, moduleHeight, Game.buffer);
                    }

                }
                catch(Exception e)
                {
                    // A failure during blending is printed and the overlay is still dropped below,
                    // so it is not retried on later refreshes.
                    e.printStackTrace();
                }
                m_backdropRef = null;
            } else
            {
                // Without an overlay, every module of m_group is decoded straight into the mutable
                // image.
                fillImage(m_backdrop, m_group, false);
            }
        } else
        {
            // The Texture2D is switched to the blank image and the old Image2D dropped before
            // collection, so that memory can be reclaimed before the new image is allocated.
            m_image2d.setImage(m_blankImage);
            m_image = null;
            System.gc();
            Image image = Image.createImage(m_pixelWidth, m_pixelHeight);
            Graphics graphics = image.getGraphics();
            m_backdrop.selectPalette(m_palette);
            m_backdrop.setPaletteAlpha(m_palette, 255);
            m_backdrop.drawSequence(graphics, m_group, 0, 0, 0);
            // The overlay is drawn over the base sequence at the same origin and then cleared, as
            // in the mutable path.
            if(m_backdropRef != null)
            {
                m_backdropRef.selectPalette(m_refPalette);
                m_backdropRef.drawSequence(graphics, m_refGroup, 0, 0, 0);
                m_backdropRef = null;
            }
            // The drawn image is wrapped as RGB, so the result has no alpha channel.
            m_image = new Image2D(Image2D.RGB, image);
        }
        // Both paths end by attaching the rebuilt image to this handle's own Texture2D.
        m_image2d.setImage(m_image);
    }

    /**
     * Writes every module of a group into m_image, using the handle's current palette.
     */
    private void fillImage(BackdropImage backdrop, int group, boolean withAlpha)
    {
        writeFrame(m_image, backdrop, group, withAlpha);
    }

    private void writeFrame(Image2D image, BackdropImage backdrop, int group, boolean withAlpha)
    {
        int count = backdrop.getGroupLength(group);
        for(int module = 0; module < count; module++)
        {
            writeFrameModule(image, backdrop, group, module, m_palette, withAlpha);
        }

    }

    /**
     * Writes one module of this handle's backdrop and group with a palette chosen by the caller,
     * leaving m_palette unchanged; a module index past the group's length is ignored.
     */
    final void writeModule(Image2D image, int module, int palette, boolean withAlpha)
    {
        writeFrameModule(image, m_backdrop, m_group, module, palette, withAlpha);
    }

    /**
     * Decodes the module's frame into Game.buffer and copies it into that module's rectangle of
     * the image, selecting the palette on the backdrop as a side effect. Half-size handles halve
     * the rectangle too: a record at (16, 8) sized 32x32 lands at (8, 4) sized 16x16.
     */
    private void writeFrameModule(Image2D image, BackdropImage backdrop, int group, int module, int palette, boolean withAlpha)
    {
        if(module < backdrop.getGroupLength(group))
        {
            int offset = backdrop.groupStarts[group] + module << 2;
            int frame = backdrop.glyphRecords[offset] & 0xff;
            backdrop.selectPalette(palette);
            backdrop.decodeFrameTo(Game.buffer, frame, withAlpha, (flags & 4) != 0);
            int x = backdrop.getRecordX(group, module);
            int y = backdrop.getRecordY(group, module);
            int width = backdrop.getRecordWidth(group, module);
            int height = backdrop.getRecordHeight(group, module);
            if((flags & 4) != 0)
            {
                x >>= 1;
                y >>= 1;
                width >>= 1;
                height >>= 1;
            }
            image.set(x, y, width, height, Game.buffer);
        }
    }

    /**
     * Base names for bank 0, indexed by slot; loadResources adds the /res/ prefix and a .png or
     * .tex suffix. Its 164 names match m_bankCounts[0].
     */
    static final String m_textureFiles[] = {
        "aston_martin", "ruf_rt", "corvette_z06", "galardo_spider", "lp_640", "minicooper_s", "mustang", "pagani_zonda", "skyline", "kawazaki_z1000", 
        "biker", "aston_martin_wheels", "corvette_z06_wheels", "galardo_spider_wheels", "lp640_wheels", "minicooper_wheels", "mustang_wheels", "ruf_rt_wheels", "pagani_zonda_wheels", "skyline_wheels", 
        "ducati_desmodedici", "ducati_desmodedici_wheel", "kawazaki_z1000_wheel", "kawazaki_z10r", "kawazaki_z10r_wheel", "copter_body", "copter_pales", "vegas_trafficlight", "vegas_building0", "vegas_building1", 
        "vegas_building2", "vegas_HOTEL", "vegas_bridge", "vegas_pole", "vegas_tunel", "vegas_CASINO", "vegas_CASINO2", "vegas_signs", "vegas_tower", "vegas_billboard7", 
        "vegas_billboard8", "vegas_billboard9", "vegas_bush", "vegas_cactus", "frisco_tree", "frisco_goldengate", "frisco_building1", "frisco_building2", "frisco_building3", "frisco_building4", 
        "frisco_building5", "frisco_building6", "frisco_building7", "frisco_building8", "frisco_building9", "frisco_building10", "frisco_pole", "frisco_billboard", "frisco_buildings_far", "frisco_bigsign", 
        "frisco_farhouses", "frisco_fence", "start", "frisco_res1", "vegas_billboard1", "vegas_billboard2", "vegas_pyramid", "vegas_airplane", "vegas_airtower", "frisco_ground", 
        "sankt_bridge", "sankt_building0", "sankt_building1", "sankt_building2", "sankt_building3", "sankt_firtree", "sankt_museum", "sankt_polewater", "sankt_rustic1", "sankt_rustic2", 
        "sankt_ship", "sankt_signs", "sankt_trafficlight", "sankt_tree", "sankt_tunel", "sankt_water", "sankt_arcadebuilding", "sankt_church", "hawaii_bigboat", "hawaii_bigsign", 
        "hawaii_billboard", "hawaii_boat", "hawaii_building0", "hawaii_building1", "hawaii_building2", "hawaii_building4", "hawaii_building5", "hawaii_building6", "hawaii_lifeguard", "hawaii_palm", 
        "hawaii_trafficlight", "hawaii_tunel", "hawaii_building7", "hawaii_building8", "hawaii_fence", "hawaii_building9", "hawaii_trees", "tourist1", "tourist2", "tourist3", 
        "police", "bonus_nitro", "bonus_flico", "shadow", "siren", "menu_garage", "menu_garage_neons", "rome_trafficlight", "rome_building0", "rome_ruin1", 
        "rome_tree1", "rome_building1", "rome_tree2", "rome_fence", "rome_buildblock", "rome_building2", "rome_building3", "rome_viaduct", "rome_building4", "rome_ruin2", 
        "rome_building5", "rome_building67", "rome_building8", "rome_building9", "mumbay_building1", "mumbay_building2", "mumbay_building3", "mumbay_house1", "mumbay_palace", "mumbay_tower1", 
        "mumbay_tower2", "mumbay_tower3", "mumbay_palm", "mumbay_building4", "mumbay_building5", "mumbay_buildblock", "mumbay_building6", "tokyo_bridge", "tokyo_buildblock", "tokyo_building1", 
        "tokyo_building2", "tokyo_building3", "tokyo_building4", "tokyo_building5", "tokyo_billboards", "tokyo_building6", "tokyo_building7", "tokyo_arcade", "tokyo_tree", "tokyo_arcade2", 
        "tokyo_building9", "tokyo_tower", "driver", "engine"
    };
    /**
     * The placeholder every Texture2D starts on and returns to on release.
     */
    public static Image2D m_blankImage;
    /**
     * Slot tables are indexed [bank][slot]; bank 0 is filled by loadResources, and banks 1 and 2
     * by loadImages.
     */
    public static Image2D m_images[][] = new Image2D[3][200];
    public static Texture2D m_textures[][] = new Texture2D[3][200];
    public static boolean m_alpha[][] = new boolean[3][200];
    public static short m_width[][] = new short[3][200];
    public static short m_height[][] = new short[3][200];
    /**
     * Set once a slot's image or backdrop is loaded; cleared by init, release and the clear
     * methods.
     */
    public static boolean m_ready[][] = new boolean[3][200];
    public static BackdropImage m_backdrops[][] = new BackdropImage[3][200];
    /**
     * Handles waiting for applyPending, stored in creation order at m_pendingCount.
     */
    public static Texture m_pending[] = new Texture[1000];
    public static int m_pendingCount;
    BackdropImage m_backdrop;
    Texture2D m_image2d;
    Image2D m_image;
    short m_index;
    short m_pixelWidth;
    short m_pixelHeight;
    byte flags;
    byte m_bank;
    byte m_palette;
    byte m_group;
    /**
     * Archive directory for each bank, looked up by bank in loadImages.
     */
    static final String m_dirNames[] = {
        "/meshtex", "/tracktex", "/commontex"
    };
    /**
     * How many slots each pass scans in each bank.
     */
    static final int m_bankCounts[] = {
        164, 7, 27
    };
    /**
     * The loaders use m_cursorIndex as a slot number, while applyPending uses it as a queue
     * position.
     */
    public static int m_cursorBank = 0;
    public static int m_cursorIndex = 0;
    /**
     * Bank whose archive is open, or -1 when none is recorded as open.
     */
    public static int m_lastBank = -1;
    /**
     * Optional overlay that the next refresh blends in and then clears; group and palette choose
     * what is drawn from it.
     */
    static BackdropImage m_backdropRef = null;
    static int m_refGroup = -1;
    static int m_refPalette = -1;

}
