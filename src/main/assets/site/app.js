// Shared by news.html and video.html: shows the cached payload, asks the app to refresh, and
// renders what the app pushes back. Item text goes in as text, never as HTML.
function element(tag, className, text) {
  var node = document.createElement(tag);
  if (className) node.className = className;
  if (text) node.textContent = text;
  return node;
}

function feedPage(bridge, stateName, errorName, renderItem) {
  var list = document.getElementById('items');
  var status = document.getElementById('status');
  function show(payload) {
    if (typeof payload === 'string') payload = payload ? JSON.parse(payload) : null;
    if (!payload || !payload.items || !payload.items.length) return false;
    list.textContent = '';
    payload.items.forEach(function (item) { list.appendChild(renderItem(item)); });
    status.textContent = '';
    return true;
  }
  window[stateName] = show;
  window[errorName] = function () {
    status.textContent = list.children.length ? 'Не удалось обновить' : 'Пока ничего нет';
  };
  if (!show(bridge.getCached())) status.textContent = 'Загрузка…';
  bridge.refresh();
}
