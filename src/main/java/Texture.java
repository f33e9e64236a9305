import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * Texture handles over shared per-bank tables of 3 banks by 200 slots; the handle records a bank
 * and slot, and the pixels arrive later through the load passes.
 */
public final class Texture
{

    Texture()
    {
    }

    /**
     * Every slot starts unready, and a blank 8x8 image acts as placeholder until real pixels are
     * loaded.
     */
    public static void init()
    {
        Image image = Image.createImage(8, 8);
        m_blankImage = new Image2D(99, image);
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 200; j++)
            {
                m_ready[i][j] = false;
            }

        }

    }

    // flags: bit 1 = built from a backdrop image, bit 2 = skip refresh, bit 4 = half size
    public static Texture create(int l, int i1, boolean flag, boolean flag1, int j1, int k1, boolean flag2, boolean flag3)
    {
        // The slot test allows 200, one past the table size, which would throw when indexing the
        // tables.
        if(l < 0 || l >= 3 || i1 < 0 || i1 > 200)
        {
            return null;
        }
        Texture texture;
        (texture = new Texture()).m_bank = (byte)l;
        texture.m_index = (short)i1;
        texture.flags = 0;
        if(flag2)
        {
            texture.flags |= 1;
        }
        if(flag3)
        {
            texture.flags |= 4;
        }
        texture.m_feature = 0;
        texture.m_channel = 0;
        // Each created handle queues for applyPending; the queue holds 1000 entries and is emptied
        // only there, so more creations in between overflow it.
        m_pending[m_pendingCount++] = texture;
        if(flag2)
        {
            // Backdrop textures get their own Texture2D per handle but share the backdrop source
            // per slot.
            BackdropImage lj = m_backdrops[l][i1];
            m_alpha[l][i1] = flag;
            if(lj == null)
            {
                lj = new BackdropImage();
                m_backdrops[l][i1] = lj;
            }
            texture.m_backdrop1 = lj;
            texture.m_image2d = new Texture2D(m_blankImage);
            texture.m_image2d.setFiltering(flag1 ? GameFlags.linearFiltering ? 209 : 210 : 208, GameFlags.linearFiltering ? 209 : 210);
            texture.m_image2d.setWrapping(j1, k1);
            texture.m_image2d.setBlending(228);
        } else
        {
            Texture2D d1;
            // Plain textures share one Texture2D per slot; filtering and wrapping come from the
            // first request, later requests reuse it unchanged.
            if((d1 = m_textures[l][i1]) == null)
            {
                d1 = new Texture2D(m_blankImage);
                m_textures[l][i1] = d1;
                m_alpha[l][i1] = flag;
                d1.setFiltering(flag1 ? GameFlags.linearFiltering ? 209 : 210 : 208, GameFlags.linearFiltering ? 209 : 210);
                d1.setWrapping(j1, k1);
                d1.setBlending(228);
            }
            texture.m_image2d = d1;
        }
        return texture;
    }

    /**
     * Clears the whole shared slot, so other handles that point at the same bank and slot lose
     * their image too.
     */
    public final void release()
    {
        if(m_image2d != null)
        {
            m_image2d.setImage(m_blankImage);
        }
        m_backdrop1 = null;
        m_image = null;
        m_image2d = null;
        // The slot becomes unready, so a later load pass reads it again.
        m_images[m_bank][m_index] = null;
        m_textures[m_bank][m_index] = null;
        if(m_backdrops[m_bank][m_index] != null)
        {
            m_backdrops[m_bank][m_index].release();
            m_backdrops[m_bank][m_index] = null;
        }
        m_ready[m_bank][m_index] = false;
    }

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

        System.gc();
    }

    /**
     * Drops only backdrop sources; plain textures keep their loaded images.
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

    public static void resetCursor()
    {
        m_cursorBank = 0;
        m_cursorIndex = 0;
        m_lastBank = -1;
    }

    /**
     * Incremental loader for banks 1 and 2. A positive i caps the slots loaded per call and
     * returns -1 to resume at the saved cursor; a negative i restarts; 0 loads everything and
     * returns 0.
     */
    public static int loadImages(int i)
    {
        if(i < 0)
        {
            resetCursor();
        }
        int j = 0;
        int k = m_cursorBank;
        int l = m_cursorIndex;
        for(int i1 = k; i1 < 3; i1++)
        {
            for(int j1 = l; j1 < m_bankCounts[i1]; j1++)
            {
                m_cursorBank = i1;
                m_cursorIndex = j1;
                // The cap is checked before the next load, so exactly i slots are done per call.
                if(i > 0 && j >= i)
                {
                    return -1;
                }
                // Bank 0 is skipped here; loadResources handles it from separate files.
                if(m_textures[i1][j1] != null && !m_ready[i1][j1] && i1 != 0)
                {
                    // The archive opens lazily at the first slot needing it and closes at bank
                    // end, so banks with nothing pending never open it.
                    if(m_lastBank < 0)
                    {
                        Game.openArchive(m_dirNames[i1], false);
                        m_lastBank = i1;
                    }
                    byte abyte0[];
                    Image image = Image.createImage(abyte0 = Game.readEntry(j1, false), 0, abyte0.length);
                    m_width[i1][j1] = (short)image.getWidth();
                    m_height[i1][j1] = (short)image.getHeight();
                    m_images[i1][j1] = new Image2D(m_alpha[i1][j1] ? 100 : 99, image);
                    m_textures[i1][j1].setImage(m_images[i1][j1]);
                } else
                {
                    if(m_backdrops[i1][j1] == null || m_ready[i1][j1] || i1 == 0)
                    {
                        continue;
                    }
                    if(m_lastBank < 0)
                    {
                        Game.openArchive(m_dirNames[i1], false);
                        m_lastBank = i1;
                    }
                    m_backdrops[i1][j1].loadFrom(Game.readEntry(j1, false), 0);
                }
                m_ready[i1][j1] = true;
                j++;
            }

            // Later banks start from slot 0; only the resumed bank starts mid-way.
            l = 0;
            if(m_lastBank >= 0)
            {
                Game.closeArchive();
                m_lastBank = -1;
            }
        }

        m_cursorBank = 3;
        return 0;
    }

    /**
     * Same incremental contract as loadImages but for bank 0, read from per-name files under /res.
     */
    public static int loadResources(int i)
    {
        if(i < 0)
        {
            resetCursor();
        }
        int j = 0;
        for(int k = m_cursorIndex; k < m_bankCounts[0]; k++)
        {
            m_cursorIndex = k;
            if(i > 0 && j >= i)
            {
                return -1;
            }
            if(m_textures[0][k] != null && !m_ready[0][k])
            {
                Image image = null;
                try
                {
                    // When loading fails the stack trace is printed and image stays null, and the
                    // following getWidth throws.
                    image = Game.loadImage((new StringBuffer("/res/")).append(m_textureFiles[k]).append(".png").toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                m_width[0][k] = (short)image.getWidth();
                m_height[0][k] = (short)image.getHeight();
                m_images[0][k] = new Image2D(m_alpha[0][k] ? 100 : 99, image);
                m_textures[0][k].setImage(m_images[0][k]);
            } else
            {
                if(m_backdrops[0][k] == null || m_ready[0][k])
                {
                    continue;
                }
                Game.loadFile((new StringBuffer("/res/")).append(m_textureFiles[k]).append(".tex").toString());
                m_backdrops[0][k].loadFrom(Game.buffer, 0);
            }
            m_ready[0][k] = true;
            j++;
        }

        m_cursorIndex = m_bankCounts[0];
        return 0;
    }

    /**
     * Finishes queued handles; backdrop handles count toward the cap i, plain ones only copy sizes
     * and do not.
     */
    public static int applyPending(int i)
    {
        if(i < 0)
        {
            resetCursor();
        }
        int j = 0;
        for(int k = m_cursorIndex; k < 1000; k++)
        {
            m_cursorIndex = k;
            if(i > 0 && j >= i)
            {
                return -1;
            }
            if(m_pending[k] != null)
            {
                Texture texture;
                if(((texture = m_pending[k]).flags & 1) != 0)
                {
                    if((texture.flags & 2) == 0)
                    {
                        texture.refresh();
                    }
                    j++;
                } else
                {
                    texture.m_pixelWidth = m_width[texture.m_bank][texture.m_index];
                    texture.m_pixelHeight = m_height[texture.m_bank][texture.m_index];
                }
                m_pending[k] = null;
            }
        }

        // The queue resets only after a full pass, so handles created meanwhile may sit past the
        // resumed cursor until the next pass.
        m_pendingCount = 0;
        m_cursorIndex = 1000;
        return 0;
    }

    final void setFrame(int i)
    {
        m_feature = (byte)i;
    }

    /**
     * Rebuilds the backdrop texture image. With mutable textures it writes module by module into a
     * reused Image2D, otherwise it paints onto a fresh lcdui image. A pending overlay reference is
     * consumed once.
     */
    final void refresh()
    {
        m_pixelWidth = (short)m_backdrop1.getSequenceWidth(m_channel);
        m_pixelHeight = (short)m_backdrop1.getSequenceHeight(m_channel);
        // Bit 4 halves dimensions, for example 128 by 64 becomes 64 by 32; the module coordinates
        // are halved the same way below.
        if((flags & 4) != 0)
        {
            m_pixelWidth >>= 1;
            m_pixelHeight >>= 1;
        }
        Texture texture;
        if(GameFlags.mutableTextures)
        {
            if(m_image == null)
            {
                // Collects garbage before allocating the large image to lessen the chance of
                // running out of memory.
                System.gc();
                m_image = new Image2D(99, m_pixelWidth, m_pixelHeight);
            }
            if(m_backdropRef != null)
            {
                try
                {
                    m_backdropRef.selectPalette(m_refFeature);
                    int i = m_backdropRef.getRecordX(m_refCursor, 0);
                    int j = m_backdropRef.getRecordY(m_refCursor, 0);
                    int l = m_backdropRef.getSequenceWidth(m_refCursor) - i;
                    int k1 = m_backdropRef.getSequenceHeight(m_refCursor) - j;
                    if(Game.halfResolution)
                    {
                        i >>= 1;
                        j >>= 1;
                        l >>= 1;
                        k1 >>= 1;
                    }
                    int k = m_backdropRef.groupStarts[m_refCursor] << 2;
                    int l1 = m_backdropRef.glyphRecords[k] & 0xff;
                    // The overlay's first module is decoded once as ARGB and blended into each
                    // covered module of the base frame.
                    BackdropImage.pixelBuffer = m_backdropRef.decodeFrame(l1, 0);
                    m_backdrop1.selectPalette(m_feature);
                    int l2 = m_backdrop1.getGroupLength(0);
                    int i2 = 0;
                    for(int j2 = 0; j2 < l2; j2++)
                    {
                        int i3 = m_backdrop1.groupStarts[0] + j2 << 2;
                        int m3 = m_backdrop1.glyphRecords[i3] & 0xff;
                        m_backdrop1.decodeFrameTo(Game.buffer, m3, false, (flags & 4) != 0);
                        int k2 = m_backdrop1.getRecordX(m_channel, j2);
                        int j1 = m_backdrop1.getRecordY(m_channel, j2);
                        int i1 = m_backdrop1.getRecordWidth(m_channel, j2);
                        int i5 = m_backdrop1.getRecordHeight(m_channel, j2);
                        if((flags & 4) != 0)
                        {
                            k2 >>= 1;
                            j1 >>= 1;
                            i1 >>= 1;
                            i5 >>= 1;
                        }
                        // blend the overlay over the part of the module it covers
                        if(i < k2 + i1 && i + l > k2)
                        {
                            int j5 = (k2 + i1 < i ? k2 + i1 : i) - k2;
                            int k5 = 0 > j5 ? 0 : j5;
                            int l5 = j;
                            int m5;
                            int n5;
                            if(k2 + i1 < i + l)
                            {
                                m5 = k2;
                                n5 = i1;
                            } else
                            {
                                m5 = i;
                                n5 = l;
                            }
                            int i6 = m5 + n5 - (k2 > i ? k2 : i);
                            int h6 = k1;
                            for(int j6 = 0; j6 < h6; j6++)
                            {
                                for(int k6 = 0; k6 < i6; k6++)
                                {
                                    int p0;
                                    int p1;
                                    int p2;
                                    if(Game.halfResolution)
                                    {
                                        p0 = (i2 + k6) * 2;
                                        p1 = j6 * l;
                                        p2 = 2;
                                    } else
                                    {
                                        p0 = i2 + k6;
                                        p1 = j6;
                                        p2 = l;
                                    }
                                    // At half resolution the overlay source is read at every
                                    // second column, using l as its row width.
                                    int u = p0 + p1 * p2;
                                    // The module buffer holds 3 bytes per pixel in rows of module
                                    // width i1.
                                    int v = (k6 + k5 + (j6 + l5) * i1) * 3;
                                    int a1;
                                    int nAlpha;
                                    if((nAlpha = (a1 = BackdropImage.pixelBuffer[u]) >> 24 & 0xff) > 0)
                                    {
                                        int i4 = a1 >> 16 & 0xff;
                                        int j4 = a1 >> 8 & 0xff;
                                        int k4 = a1 & 0xff;
                                        int l4 = Game.buffer[v + 0] & 0xff;
                                        int i5_2 = Game.buffer[v + 1] & 0xff;
                                        int j5_2 = Game.buffer[v + 2] & 0xff;
                                        // Linear blend by alpha over 256; for alpha 128, values 0
                                        // and 200 give 100.
                                        Game.buffer[v + 0] = (byte)(l4 + ((i4 - l4) * nAlpha >> 8));
                                        Game.buffer[v + 1] = (byte)(i5_2 + ((j4 - i5_2) * nAlpha >> 8));
                                        Game.buffer[v + 2] = (byte)(j5_2 + ((k4 - j5_2) * nAlpha >> 8));
                                    }
                                }

                            }

                            i2 += i6;
                        }
                        m_image.set(k2, j1, i1, i5, Game.buffer);
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // The overlay reference is cleared even after an exception, so it is never applied
                // twice.
                m_backdropRef = null;
            } else
            {
                fillImage(m_backdrop1, m_channel, false);
            }
            texture = this;
        } else
        {
            // The blank image is swapped in first so the old image can be collected before the new
            // one is allocated.
            m_image2d.setImage(m_blankImage);
            m_image = null;
            System.gc();
            Image image;
            Graphics m_gfx = (image = Image.createImage(m_pixelWidth, m_pixelHeight)).getGraphics();
            m_backdrop1.selectPalette(m_feature);
            m_backdrop1.setPaletteAlpha(m_feature, 255);
            m_backdrop1.drawSequence(m_gfx, m_channel, 0, 0, 0);
            if(m_backdropRef != null)
            {
                m_backdropRef.selectPalette(m_refFeature);
                m_backdropRef.drawSequence(m_gfx, m_refCursor, 0, 0, 0);
                m_backdropRef = null;
            }
            m_image = new Image2D(99, image);
            texture = this;
        }
        texture.m_image2d.setImage(m_image);
    }

    private void fillImage(BackdropImage lj, int i, boolean flag)
    {
        writeFrame(m_image, lj, i, flag);
    }

    private void writeFrame(Image2D d1, BackdropImage lj, int i, boolean flag)
    {
        int j = lj.getGroupLength(i);
        for(int k = 0; k < j; k++)
        {
            writeFrameModule(d1, lj, i, k, m_feature, flag);
        }

    }

    final void writeModule(Image2D d1, int i, int j, boolean flag)
    {
        writeFrameModule(d1, m_backdrop1, m_channel, i, j, flag);
    }

    /**
     * Module indexes past the frame's count are ignored. Decoding goes through the shared
     * Game.buffer, so calls must not interleave.
     */
    private void writeFrameModule(Image2D d1, BackdropImage lj, int i, int j, int k, boolean flag)
    {
        if(j < lj.getGroupLength(i))
        {
            int m = lj.groupStarts[i] + j << 2;
            int l = lj.glyphRecords[m] & 0xff;
            lj.selectPalette(k);
            lj.decodeFrameTo(Game.buffer, l, flag, (flags & 4) != 0);
            int i1 = lj.getRecordX(i, j);
            int j1 = lj.getRecordY(i, j);
            int k1 = lj.getRecordWidth(i, j);
            int l1 = lj.getRecordHeight(i, j);
            if((flags & 4) != 0)
            {
                i1 >>= 1;
                j1 >>= 1;
                k1 >>= 1;
                l1 >>= 1;
            }
            d1.set(i1, j1, k1, l1, Game.buffer);
        }
    }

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
    public static Image2D m_blankImage;
    public static Image2D m_images[][] = new Image2D[3][200];
    public static Texture2D m_textures[][] = new Texture2D[3][200];
    public static boolean m_alpha[][] = new boolean[3][200];
    public static short m_width[][] = new short[3][200];
    public static short m_height[][] = new short[3][200];
    public static boolean m_ready[][] = new boolean[3][200];
    public static BackdropImage m_backdrops[][] = new BackdropImage[3][200];
    public static Texture m_pending[] = new Texture[1000];
    public static int m_pendingCount;
    BackdropImage m_backdrop1;
    Texture2D m_image2d;
    Image2D m_image;
    short m_index;
    short m_pixelWidth;
    short m_pixelHeight;
    byte flags;
    byte m_bank;
    byte m_feature;
    byte m_channel;
    static final String m_dirNames[] = {
        "/meshtex", "/tracktex", "/commontex"
    };
    /**
     * Number of slots used in each bank; bank 0 matches the length of the file-name list.
     */
    static final int m_bankCounts[] = {
        164, 7, 27
    };
    public static int m_cursorBank = 0;
    public static int m_cursorIndex = 0;
    public static int m_lastBank = -1;
    static BackdropImage m_backdropRef = null;
    static int m_refCursor = -1;
    static int m_refFeature = -1;

}
