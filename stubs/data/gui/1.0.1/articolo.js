// The article and favourites pages (ArticleWebview / ArticleBuilder drive dsh).
function el(id) { return document.getElementById(id); }
function toggle(id, on) { el(id).classList.toggle('on', !!on); }
var dsh = {
  setArticolo: function (article, unused, fontSize) {
    ['section', 'subhead', 'headline', 'subheading', 'signature'].forEach(function (k) {
      el(k).innerHTML = article[k] || '';
    });
    el('text').innerHTML = (article.text || '').split('\n').map(function (p) { return '<p>' + p + '</p>'; }).join('');
    if (fontSize > 0) this.changeFontSize(fontSize);
  },
  changeFontSize: function (size) { el('article').style.fontSize = (12 + 2 * size) + 'px'; },
  setFavourite: function (saved) { el('favourite').textContent = saved ? 'Salvato' : 'Salva'; toggle('favourite', saved); },
  setSettings: function (active) { toggle('settings', active); },
  setAudio: function (speaking) { el('audio').textContent = speaking ? 'Pausa' : 'Ascolta'; toggle('audio', speaking); },
  hideFavouriteButton: function () { el('favourite').classList.add('hidden'); },
  showTrashButton: function () { el('trash').classList.remove('hidden'); },
  setFullscreen: function (on) { toggle('fullscreen', on); },
  setMail: function (on) { toggle('mail', on); },
  setTrash: function (on) { toggle('trash', on); },
  // read by the app as console.log('settings ' + ...): where to place its font size panel
  getButtonSettingsPreferitiPosition: function () {
    var r = el('settings').getBoundingClientRect();
    return JSON.stringify({ x: String(Math.round(r.left)), y: String(Math.round(r.bottom)) });
  }
};
window.onload = function () { location.href = 'dsh://article.load'; };
