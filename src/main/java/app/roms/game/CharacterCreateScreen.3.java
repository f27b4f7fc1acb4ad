package app.roms.game;

import android.os.Build;
import app.roms.battle.Bounds;
import app.roms.battle.ServerClient;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.core.resource.ResourceCache;
import app.roms.io.HttpUploader;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.scene.Storage;
import app.roms.view.GameView;
import java.io.DataInputStream;
import app.config.TowerScratchpad;

public final class CharacterCreateScreen extends FadeScreen {
  public static int clientId = 12200;
  private int previousState;
  private int currentState;
  private boolean active;
  private int connectState;
  private boolean hairChanged;
  private boolean registeredFlag;
  private long lastRetryTime;
  private final int frameX;
  private final int hairLimit;
  private final int colorLimit;
  private final int faceLimit;
  private final int frameHeight;
  private final int spacing;
  private final int bufferSize;
  private int imageHandle;
  private static BitmapImage backgroundImage;
  private int selectedSlot;
  private boolean loadFailed;
  private static final byte[] endpointPath = { 97, 117, 116, 104, 46, 99, 103, 105 };

  private static final BitmapImage[] cachedImages = new BitmapImage[5];

  private void drawCreateCharDialog(Graphics gfx, int x, int y,
      int hairCount, int scrollOffset) {
    int[] _g = { 468, 48 };
    int[] _head = { 472, 66 };
    int[] _text = { 472, 100 };
    int[] _btn = { 472, 236 };
    // The panels stack downward from y - 240: the title bar (48 high), then the header (66), then
    // the notice (100), then the list. Each is centred on x by half its width.
    int[] _rectG = { x - _g[0] / 2, y - 240 };
    int[] _rectHead = { x - _head[0] / 2, _rectG[1] + _g[1] };
    int[] _rectText = { x - _text[0] / 2, _rectHead[1] + _head[1] };
    int[] _rectBtn = { x - _btn[0] / 2, _rectText[1] + _text[1] };
    int[] _pHead = { x, _rectHead[1] + 18 };
    String _sHead = new String("登録するワールドを設定して下さい");
    int[] _pText = { x, _rectText[1] + 18 };
    String[] _a = { "注意！：キャラクター作成後に", "ワールド間の移動はできません。" };
    BitmapImage _imgH = (BitmapImage) ResourceCache.get(GameData.spriteSets[0].imageId);
    int[] _pItem = { _rectBtn[0] + 16, _rectBtn[1] + 18 };
    int[] _pName = { _rectBtn[0] + 134, _rectBtn[1] + 22 };
    int[] _pBack = { _rectBtn[0] + 190, _rectBtn[1] + 28 };
    int[] _sBack = { 200, 20 };

    UiUtil.drawTitleBar(gfx, _rectG[0], _rectG[1], _g[0], "キャラクター作成");
    UiUtil.fillPanel(gfx, _rectHead[0] + 4, _rectHead[1] + 4, _head[0] - 8, _head[1]
      - 8, UiUtil.panelColor);
    UiUtil.drawFrame(gfx, _rectHead[0], _rectHead[1], _head[0], _head[1], 1);
    gfx.setColor(255, 255, 255);
    gfx.drawOutlinedText(_sHead, _pHead[0], _pHead[1], 2, 3, Graphics.rgb(0, 51, 153));
    UiUtil.fillPanel(gfx, _rectText[0] + 4, _rectText[1] + 4, _text[0] - 8, _text[1]
      - 8, UiUtil.noticeColor);
    UiUtil.drawFrame(gfx, _rectText[0], _rectText[1], _text[0], _text[1], 2);
    gfx.setColor(255, 0, 0);
    gfx.drawText(_a[0], _pText[0], _pText[1], 2);
    gfx.drawText(_a[1], _pText[0], _pText[1] + 36, 2);
    UiUtil.drawListBackground(gfx, _rectBtn[0], _rectBtn[1] + 6, _btn[0] - 2,
      _btn[1] - 10, UiUtil.panelColor, UiUtil.rowColorEven, UiUtil.rowColorOdd, 56, scrollOffset);
    gfx.setColorAlpha(63, 254, 164, 128);
    gfx.setPackedColor(Graphics.rgb(189, 253, 237));
    if (hairChanged)
    {
      // Rows are 56 pixels tall. The highlight is placed at the selected index minus the scroll
      // offset, so it moves with scrolling.
      gfx.fillRect(_rectBtn[0] + 4, _rectBtn[1] + (hairCount - scrollOffset) * 56 + 8, _btn[0] - 8, 54);
    }

    UiUtil.drawFrame(gfx, _rectBtn[0], _rectBtn[1], _btn[0], _btn[1], 1);
    UiUtil.drawScrollBar(gfx, _rectBtn[0] + 444, _rectBtn[1] + _btn[1] / 2 - 104,
      208, GameData.worldCount(), 4, scrollOffset);
    for (int i = 0; i < GameData.worldCount(); i++) {
      // The row is drawn at i * 56 while the data is read at scrollOffset + i through worldOrder.
      int _itemIdx = scrollOffset + i;
      int _sItemNum = GameData.worldOrder[_itemIdx];
      int _scBack = Graphics.rgb(255, 204, 0);
      int _lcBack = Graphics.rgb(102, 0, 0);
      // The selected row's name gets the highlight colors
      if ((hairCount == _itemIdx) && hairChanged) {
        gfx.setPackedColor(_scBack);
        gfx.drawOutlinedText(GameData.worldNames[_sItemNum], _pName[0], i * 56 + _pName[1], 2, 3,
          _lcBack);
      } else {
        gfx.setPackedColor(UiUtil.textColor);
        gfx.drawOutlinedText(GameData.worldNames[_sItemNum], _pName[0], i * 56 + _pName[1], 2, 3,
          UiUtil.textOutlineColor);
      }
    }

    if (GameData.showCongestion) {
      for (int i = 0; i < GameData.worldCount(); i++) {
        gfx.setColor(103, 103, 103);
        gfx.drawRect(_pBack[0], _pBack[1] + i * 56, _sBack[0], _sBack[1]);
        gfx.setColor(51, 51, 51);
        gfx.fillRect(_pBack[0] + 2, _pBack[1] + 2 + i * 56, _sBack[0] - 4, _sBack[1] - 4);
      }

      for (int i = 0; i < GameData.worldCount(); i++) {
        // The widths are 20, 40, 60, 80 and 100 percent of the gauge. Integer division gives 40,
        // 80, 120, 160 and 200.
        int[] _mSize = { _sBack[0] * 20 / 100, _sBack[0] * 40 / 100, _sBack[0] * 60 / 100, _sBack[0] * 80 / 100, _sBack[0] };

        // Load percentage in steps of 20, clamped to the five gauge widths
        int _idx = GameData.worldLoad[i] / 20;
        if (_idx < 0)
          _idx = 0;
        else if (4 < _idx)
          _idx = 4;
        int _sBackw = _mSize[_idx];
        Bounds _mInfo = GameData.spriteSets[0].frameBounds(9000, GameData.loadGaugeFrames[_idx]);
        gfx.drawImageRegion(_imgH, _pBack[0] + 4, i * 56 + (_pBack[1] + 4), _sBackw, _mInfo.height + 1, _mInfo.x, _mInfo.y, _mInfo.width, _mInfo.height);
      }
    }
  }

  private static boolean loadCharacterStats(ServerClient client)
  {
    boolean _bRet = false;
    int nRet = client.worldLoadCount();

    // A nonpositive count returns false and leaves worldLoadCount and worldLoad untouched.
    if (nRet <= 0)
    {
      _bRet = false;
    }
    else
    {
      GameData.worldLoadCount = nRet;

      for (int i = 0; i < GameData.worldLoadCount; i++)
      {
        int _per = client.worldLoad(i);
        // Loads are clamped to 0..100 so that the gauge index below stays within 0..5 before its
        // own clamp.
        if (_per < 0)
          _per = 0;
        else if (100 < _per)
          _per = 100;
        GameData.worldLoad[i] = _per;
      }
      _bRet = true;
    }

    return _bRet;
  }

  private static int showMemberDialog(boolean touched, int touchX, int touchY)
  {
    int _nRet = -1;

    if (touched == true)
    {
      int _screenWidth = GameView.screenWidth();
      int _screenHeight = GameView.screenHeight();

      String[] _menuTop = { "非会員です。", "ご利用には会員登録が必要です。" };
      String[] _items = { "利用規約を見る", "利用規約に同意して入会", "端末変更の場合" };

      int[] _center = { _screenWidth / 2, _screenHeight / 2 };

      // Three items give 3 * 44 + 16 = 148, so the menu is centred 74 + 74 pixels below the screen
      // centre.
      int _h2 = _items.length * 44 + 16;
      int[] _cTop = { _screenWidth / 2, _screenHeight / 2 + 74 + _h2 / 2 };

      _nRet = UiUtil.hitMenu(touched, touchX, touchY, _items.length, _items, _cTop[0], _cTop[1]);
    }

    return _nRet;
  }

  private void changeState(int paramInt)
  {
    // Requests are ignored while a transition is active or when the target equals the previous
    // state. State 11 is the only one that hides the overlay.
    if ((this.active != true) && (this.previousState != paramInt))
    {
      this.active = true;

      this.currentState = paramInt;

      if (this.currentState == 11)
        Display.overlayVisible = false;
      else {
        Display.overlayVisible = true;
      }
    }
  }

  private static void drawFigure(Graphics gfx, int x, int y)
  {
    // Draws the shared background image at double scale.
    drawScaledTexture(gfx, x, y, backgroundImage, 2.0F);
  }

  private static boolean setFlipMode(int mode)
  {
    // Returns true only for a nonzero mode when equipCounts slots 1..4 and itemCounts slots 0..4
    // are all zero. Equip slot 0 is not checked.
    if (mode != 0)
    {
      for (int i = 1; i < 5; i++)
      {
        if (0 < GameData.equipCounts[i])
        {
          return false;
        }
      }

      for (int i = 0; i < 5; i++)
      {
        if (0 < GameData.itemCounts[i])
        {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  private final int showErrorDialog(boolean touched, int touchX,
      int touchY) {
    int _nRet = -1;

    if (touched == true) {
      int _screenWidth = GameView.screenWidth();
      int _screenHeight = GameView.screenHeight();

      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, _screenWidth, _screenHeight);

      graphics.setMode(0);
      graphics.setColor(255, 255, 255);

      String[] _menuTop = { "通信エラーです。" };
      String[] _items = { "タイトルへ戻る" };

      int[] _center = { _screenWidth / 2, _screenHeight / 2 };

      // One line each gives 60 + 60 heights, which places the menu 60 pixels below the centre.
      int _h1 = _menuTop.length * 44 + 16;
      int _h2 = _items.length * 44 + 16;
      int[] _cTop = { _screenWidth / 2,
          _screenHeight / 2 + _h1 / 2 + _h2 / 2 };

      _nRet = UiUtil.hitMenu(touched, touchX, touchY,
          _items.length, _items, _cTop[0], _cTop[1]);
    }

    return _nRet;
  }

  private static int showCreateCharDialog(boolean touched, int touchX,
      int touchY) {
    int _nRet = -1;

    if (touched == true) {
      int _screenWidth = GameView.screenWidth();
      int _screenHeight = GameView.screenHeight();
      int[] _center = { _screenWidth / 2, _screenHeight / 2 };

      String[] _items = { "あたらしくキャラクターを作る", "キャンセル" };

      _nRet = UiUtil.hitMenu(touched, touchX, touchY,
          _items.length, _items, _center[0], _center[1]);
    }

    return _nRet;
  }

  private static float centerOffset(int charCount) {
    int _screenWidth = GameView.screenWidth();
    int _courseCenter = _screenWidth / 2;
    int _charCenter = charCount / 2;
    int _nCenter = _courseCenter - _charCenter;
    // Returns the negated left edge of a span of charCount centred on screen. With width 480 and
    // 100 characters: -(240 - 50) = -190. Both halves use integer division.
    return -_nCenter;
  }

  private static float computeScale(int t) {
    if (t == 0) {
      return 0.0F;
    }
    // Equals t / 255, so 255 gives 1.0 and 128 gives about 0.502. A zero t returns 0 directly.
    return 1.0F / (255.0F / t);
  }

  private static int showDeleteConfirmDialog(boolean touched,
      int touchX, int touchY) {
    int _nRet = -1;

    if (touched == true) {
      int _screenWidth = GameView.screenWidth();
      int _screenHeight = GameView.screenHeight();
      int[] _center = { _screenWidth / 2, _screenHeight / 2 };

      String[] _menuTop = { "本当にこのキャラクターを削除しても", "よろしいですか？",
          "＊所持アイテムのデータも", "同時に削除されます" };

      _nRet = UiUtil.hitConfirmDialog(touched, touchX, touchY,
          _menuTop.length, UiUtil.confirmLabels, _center[0],
          _center[1]);
    }

    return _nRet;
  }

  public static void resetStatics() {
    // The cached images are released first, then each static group is reset.
    releaseImages(cachedImages);
    resetTitleState();
    resetMenuState();
    resetWorldState();
    resetDialogState();
  }

  private final int hitTestChoice(boolean touched, int touchX,
      int touchY) {
    int _nRet = -1;

    if (touched == true) {
      int _screenWidth = GameView.screenWidth();
      int _screenHeight = GameView.screenHeight();
      int[] _center = { _screenWidth / 2, _screenHeight / 2 };
      int _x = _center[0];
      int _y = _center[1];

      int[] _g = { 468, 48 };
      int[] _rectG = { _x - _g[0] / 2, _y - 240 };
      int[] _text = { 472, 62 };
      int[] _sRect1 = { 236, 340 };
      int[] _rectText = { _x - _text[0] / 2, _rectG[1] + _g[1] };
      int[] _rect1 = { _rectText[0], _rectText[1] + _text[1] };
      int[] _rect2 = { _x, _rectText[1] + _text[1] };

      // The left half spans x - 236 to x and the right half x to x + 236, both 340 high below the
      // text panel. A touch exactly on x hits the left half first.
      if (UiUtil.hitRect(touched, touchX, touchY, _rect1[0],
          _rect1[1], _rect1[0] + _sRect1[0], _rect1[1] + _sRect1[1])) {
        _nRet = 0;
      }

      else if (UiUtil.hitRect(touched, touchX, touchY, _rect2[0],
          _rect2[1], _rect2[0] + _sRect1[0], _rect2[1] + _sRect1[1])) {
        _nRet = 1;
      }

    }

    return _nRet;
  }

  private static int hitTestSlot(boolean binit, int x, int y) {
    if (binit == true) {
      final int _screenWidth = GameView.screenWidth();
      final int _screenHeight = GameView.screenHeight();
      final int[] _center = { _screenWidth / 2, _screenHeight / 2 };
      final int _x = _center[0];
      final int _y = _center[1];
      final int[] _g = { 468, 48 };
      final int[] _text = { 472, 62 };
      final int[] _btn = { 472, 340 };
      final int[] _rectG = { _x - _g[0] / 2, _y - 240 };
      final int[] _rectText = { _x - _text[0] / 2, _rectG[1] + _g[1] };
      final int[] _t1 = { _rectText[0], _rectText[1] + _text[1] };
      final int[] _sRect1 = { 92, 332 };
      final int[] _t2 = { _t1[0] + 2, _t1[1] + 106 };
      final int[] _aaa = { 80, 92 };
      final int _top = _t1[1];
      final int _bottom = _top + _sRect1[1];

      // Five 92-pixel columns start at the text panel's left edge, 460 pixels in all, spanning y -
      // 130 to y + 202. The first column containing the touch wins.
      for (int i = 0; i < 5; i++) {
        int _left = _t1[0] + _sRect1[0] * i;
        int _right = _left + _sRect1[0];
        if (UiUtil.hitRect(binit, x, y, _left, _top, _right, _bottom)) {
          return i;
        }
      }

    }

    return -1;
  }

  private void reloadView() {
    GameView.beginDraw();
    graphics.reset();
    UiUtil.resetState();
    UiUtil.drawBase(graphics, GameData.baseX, GameData.baseY);
    GameView.endDraw();
  }

  private void initGame() {
    // Make sure every scratchpad file exists with its expected size
    for (int i = 0; i < GameData.scratchpadSizes.length; i++)
    {
      String _fname = "scratchpad" + "/" + i;
      boolean _b = GameData.scratchpadFlags[i];
      byte[] _d = GameView.readFile(_fname, _b);
      // A missing file or one of the wrong length is replaced by a zero-filled file of the
      // expected size, so its old contents are lost.
      if ((_d == null) || (_d.length != GameData.scratchpadSizes[i]))
      {
        byte[] _sdBuf = new byte[GameData.scratchpadSizes[i]];
        GameView.writeFile(_fname, _sdBuf, _b);
      }
    }

    // Runs after the loop so that every scratchpad file already exists at its expected size.
    TowerScratchpad.getInstance().initialize();

    int _gameType = GameData.launchMode();

    // Launch mode 0 resets both the save data and the options. Mode 2 resets only the options, and
    // other modes keep both.
    if (_gameType == 0)
    {
      GameData.initSaveData();

      GameData.initOptionData();
    }
    else if (_gameType == 2)
    {
      GameData.initOptionData();
    }

    // Options 16 and 17 are offsets in steps of 20 pixels, so a stored 3 gives 60.
    int _ghhX = GameData.option(16) * 20;
    int _ghhY = GameData.option(17) * 20;
    GameData.setOffsetX(_ghhX);
    GameData.setOffsetY(_ghhY);

    if (!GameData.hasProfile()) {
      GameData.createProfile();
      GameData.saveProfile();
    }

    GameData.optionFlag = (GameData.option(0) == 0 ? 0 : 1);

    byte[] _dee = GameView.readAsset("title.bmp",
        false);
    this.imageHandle = ResourceCache
        .register(4, BitmapImage.fromBytes(_dee), 0);

    boolean _succ = Storage.isAvailable();
    int _loadStatus = GameData.option(15);
    // Status 0, or status 2 when storage is unavailable, goes to state 22. loadFailed records the
    // second case.
    if ((_loadStatus == 0) || ((_loadStatus == 2) && (!_succ)))
    {
      this.selectedSlot = 0;

      if ((_loadStatus == 2) && (!_succ)) {
        this.loadFailed = true;
      }

      changeState(22);
    }
    else
    {
      // Status 2 puts the character store in mode 1 and any other status in mode 0, before going
      // to state 6.
      if (_loadStatus == 2) {
        GameData.characterStore.setMode(1);
      } else {
        GameData.characterStore.setMode(0);
      }

      changeState(6);
    }
  }

  private void loadSaveData() {

    // Does nothing until connectState is positive.
    if (connectState > 0) {
      ServerClient _ServClient = ServerClient.getInstance();
      String _uid = GameData.userId(0);
      int _gameType = GameData.gameType();
      final String _uri = SyncWorker.baseUrl() + GameView.bytesToString(endpointPath);
      byte[] _u = new byte[] { 48 };
      String _gst;
      byte[] _zero = new byte[] { 49 };
      byte[] _segs = new byte[] { 117, 105, 100, 61 };
      byte[] _uniq = new byte[] { 101, 99, 104, 111, 61 };
      byte[] _model = new byte[] { 109, 111, 100, 101, 108, 61 };
      // Game types 0, 5 and 6 take the two branches below. All other types send either the user id
      // or, when it matches the _u value, a numeric id plus an extra parameter.
      if ((_gameType != 0) && (_gameType != 5) && (_gameType != 6)) {
        if (_uid.compareTo(GameView.bytesToString(_u)) != 0) {
          _ServClient.setUrl(_uri);
          _gst = GameView.bytesToString(_segs) + _uid;
        } else {
          // Operator precedence applies & before |, so the low 24 bits of clientId are kept and
          // the 0x2000000 bit is set on top. With the default 12200 this gives 33554432 + 12200 =
          // 33566632.
          int _did = 0x2000000 | clientId & 0xFFFFFF;
          _ServClient.setUrl(_uri);
          _gst = GameView.bytesToString(_segs) + Integer.toString(_did) + GameView.bytesToString(GameView.paramSeparator)
              + GameView.bytesToString(_uniq) + GameView.bytesToString(_zero);
        }

      } else if (_uid.compareTo(GameView.bytesToString(_u)) != 0) {
        _ServClient.setUrl(_uri);
        _gst = GameView.bytesToString(_segs) + _uid;
      } else {
        _ServClient.setUrl(_uri);
        _gst = GameView.bytesToString(_segs) + GameView.deviceId();
      }

      String _dId = Build.MODEL;
      _gst += GameView.bytesToString(GameView.paramSeparator)
        + GameView.bytesToString(_model) + _dId;

      // Every failure path ends in a state change without touching GameData, so nothing from a
      // partial reply is kept. A nonzero post result or a nonpositive status goes to state 14.
      int _sId = _ServClient.post(_gst);
      if (_sId != 0) {
        changeState(14);
      }

      else {
        _sId = _ServClient.status();
        if (_sId <= 0) {
          changeState(14);
        }

        else {
          int _ap = _ServClient.accessLevel();

          // Without a valid code and without an allowed access level, the retry clock is stamped
          // before moving to state 25.
          if ((!hasValidCode()) && (!GameData.isAccessAllowed(_ap | 0))) {
            this.lastRetryTime = System.currentTimeMillis();
            changeState(25);
          }
          else {
            int _stage = _ServClient.stage();

            // Stage 0 goes to state 4 before the second status check. Only status 1 reaches the
            // code that stores the account data.
            if (_stage == 0) {
              changeState(4);
            }

            else {
              _sId = _ServClient.status();

              if (_sId != 1) {
                changeState(5);
              }

              else {
                GameData.accessLevel = _ap;
                GameData.accountState = _ServClient.accountState();

                // The download list is read only once per session. Once GameData.downloaded is
                // set, later logins reuse the arrays sized here.
                if (!GameData.downloaded) {
                  GameData.downloadCount = _ServClient.downloadCount();
                  GameData.downloadIds = new int[GameData.downloadCount];
                  GameData.downloadLevels = new int[GameData.downloadCount];
                  GameData.downloadTypes = new int[GameData.downloadCount];

                  for (int i = 0; i < GameData.downloadCount; i++) {
                    GameData.downloadIds[i] = _ServClient.downloadId(i);
                    GameData.downloadLevels[i] = _ServClient.downloadLevel(i);
                    GameData.downloadTypes[i] = _ServClient.downloadType(i);
                  }
                }

                changeState(31);
              }
            }
          }
        }
      }
    }
  }

  private int showConnectionError(boolean touched, int touchX, int touchY)
  {
    int _nRet = -1;

    if (touched == true)
    {
      int _screenWidth = GameView.screenWidth();
      int _screenHeight = GameView.screenHeight();

      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, _screenWidth, _screenHeight);

      this.graphics.setMode(0);
      this.graphics.setColor(255, 255, 255);

      String[] _menuTop = { "サーバーとの接続が", "キャンセルされました" };
      String[] _items = { "終了する" };

      int[] _center = { _screenWidth / 2, _screenHeight / 2 };
      // Fixed 104-pixel drop below centre for a single-item menu under the two message lines.
      int[] _cTop = { _screenWidth / 2, _screenHeight / 2 + 74 + 30 };

      Ui.instance.drawMessage(this.graphics,
        _center[0], _center[1],
        _menuTop, 3, false, 0,
        false, 1);

      UiUtil.drawMenu(this.graphics, _cTop[0], _cTop[1], 0, _items, 1);

      _nRet = UiUtil.hitMenu(touched, touchX, touchY, _items.length, _items, _cTop[0], _cTop[1]);
    }

    return _nRet;
  }

  private void downloadData()
  {
    // Data already downloaded skips the network and moves on to state 7.
    if (GameData.downloaded)
    {
      changeState(7);
    }
    else
    {
      HttpUploader _httpRequest = new HttpUploader();

      String _URL = SyncWorker.baseUrl();
      _URL += GameView.bytesToString(SyncWorker.downloadPath);
      byte[] _arr = new byte[] { 46, 99, 103, 105 };
      _URL += GameView.bytesToString(_arr);
      _httpRequest.setUrl(_URL);

      int _dataSize = GameData.downloadCount;
      int[] _infoRefid = new int[_dataSize];
      int[] _infoStar = new int[_dataSize];
      int[] _infoHelper = new int[_dataSize];
      byte[][][] _infoData = new byte[_dataSize][][];

      int k = 0;

      // Type 1 entries are packed at index k, and only those the character store still needs are
      // added. So k counts fetched characters, not list entries.
      for (int j = 0; j < _dataSize; j++)
      {
        int _refId = GameData.downloadIds[j];
        int _refLv = GameData.downloadLevels[j];
        int _dataType = GameData.downloadTypes[j];
        if (_dataType == 1)
        {
          if (GameData.characterStore.needsDownload(_refId, _refLv)) {
            byte[][][] _buf = new byte[1][][];

            int _gameID = SyncWorker.fetch(_httpRequest, _refId, _buf);

            // Any fetch failure returns at once with downloaded still false. The next call starts
            // over from the whole list.
            if (_gameID < 0) {
              changeState(14);
              return;
            }

            _infoHelper[k] = _gameID;
            _infoData[k] = _buf[0];
            _infoRefid[k] = _refId;
            _infoStar[k] = _refLv;
            if (_infoHelper[j] < 0) {
              changeState(14);
              return;
            }

            k++;
          }
        }
        else if (_dataType == 2)
        {
          TowerScratchpad _tsPad = TowerScratchpad
            .getInstance();

          int[] _idmsgqy = { _refId };
          int[] _lryygs = { _refLv };
          _tsPad.register(_idmsgqy, _lryygs);

          DataInputStream _src = _tsPad.open(_refId);
          if (_src == null) {
            byte[][][] _submsg = new byte[1][][];

            int _retCode = SyncWorker.fetch(_httpRequest, _refId, _submsg);

            if (_retCode < 0)
            {
              changeState(14);
              return;
            }

            byte[][] _f = { _submsg[0][0] };
            int[] _z = { _submsg[0][0].length };
            _tsPad.write(_idmsgqy.length, _idmsgqy, _f, _z, _lryygs);
          }
          else
          {
            _tsPad.load(_src);
          }
        }
      }

      // The store runs only when at least one character was fetched. A store failure goes to state
      // 20 and leaves downloaded unset.
      if ((0 < k) && (!GameData.characterStore.store(_infoRefid, _infoStar, _infoHelper, k, _infoData)))
      {
        changeState(20);
      }
      else {
        GameData.downloaded = true;

        changeState(7);
      }
    }
  }
}
