// The list page's jobs, in jsdom, with a BoppoApp that keeps the list the way MainActivity.Bridge does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { JSDOM } = require('jsdom');

const html = fs.readFileSync(`${__dirname}/../../main/assets/servers.html`, 'utf8');

function page(list = [], last = '', current = '') {
  const calls = [];
  const app = {
    brand: () => 'Boppo', list: () => JSON.stringify(list), last: () => last, current: () => current,
    check: (a) => calls.push(['check', a]), open: (id) => calls.push(['open', id]), resume: () => calls.push(['resume']),
    save(json) {
      const s = JSON.parse(json); calls.push(['save', s]);
      const known = list.find((m) => m.id === s.id);
      if (known) Object.assign(known, s); else list.push({ ...s, id: 'n' + list.length });
      return JSON.stringify(list);
    },
    remove(id) { calls.push(['remove', id]); list = list.filter((m) => m.id !== id); return JSON.stringify(list); },
  };
  const w = new JSDOM(html, { runScripts: 'dangerously', beforeParse(win) { win.BoppoApp = app; } }).window;
  const $ = (id) => w.document.getElementById(id);
  const cards = () => [...w.document.querySelectorAll('#list li')];
  const button = (i, label) => [...cards()[i].querySelectorAll('button')].find((b) => b.textContent === label);
  return { w, $, cards, button, calls };
}

const two = () => [{ id: 'a', name: '家里', url: 'https://home.example' }, { id: 'b', name: '公司', url: 'http://10.0.0.5:7420' }];

test('load draws brand, cards, the last one, plain HTTP and the way back', () => {
  const { w, $, cards, calls } = page(two(), 'b', 'b');
  assert.strictEqual($('brand').textContent, 'Boppo');
  assert.deepStrictEqual(cards().map((c) => c.querySelector('.name').textContent), ['家里', '公司']);
  assert.deepStrictEqual(cards().map((c) => c.className), ['', 'last']);
  assert.match(cards()[1].textContent, /没有加密/);
  assert.doesNotMatch(cards()[0].textContent, /没有加密/);
  assert.ok($('add').hidden);
  assert.ok(!$('resume').hidden);
  $('resume').querySelector('button').click();
  assert.deepStrictEqual(calls, [['resume']]);
  assert.ok(page([], '', '').$('resume').hidden && !page().$('add').hidden, 'with no servers the add form shows');
});

test('add: a good verdict is saved, a plain one says so', () => {
  const { w, $, cards, calls } = page();
  $('address').value = ' 10.0.0.5:7420 ';
  $('add').querySelector('button').click();
  assert.deepStrictEqual(calls, [['check', ' 10.0.0.5:7420 ']]);
  assert.match($('status').textContent, /正在检查/);
  w.checked({ ok: true, url: 'http://10.0.0.5:7420', name: '公司', plain: true });
  assert.deepStrictEqual(calls[1], ['save', { name: '公司', url: 'http://10.0.0.5:7420' }]);
  assert.strictEqual(cards().length, 1);
  assert.ok($('add').hidden);
  assert.match($('status').textContent, /没有加密/);
});

test('add: a failing verdict shows why and saves nothing', () => {
  const { w, $, calls } = page();
  w.checked({ ok: false, why: '连不上这个地址' });
  assert.strictEqual($('status').textContent, '连不上这个地址');
  assert.strictEqual(calls.length, 0);
});

test('rename saves the new name with the id and url', () => {
  const { w, $, cards, button, calls } = page(two());
  button(0, '改名').click();
  assert.ok(!$('rename').hidden);
  $('newName').value = '老家';
  $('rename').querySelector('button').click();
  assert.deepStrictEqual(calls, [['save', { id: 'a', name: '老家', url: 'https://home.example' }]]);
  assert.strictEqual(cards()[0].querySelector('.name').textContent, '老家');
  assert.ok($('rename').hidden);
});

test('remove redraws from what the bridge returns', () => {
  const { cards, button, calls } = page(two());
  button(1, '移除').click();
  assert.deepStrictEqual(calls, [['remove', 'b']]);
  assert.deepStrictEqual(cards().map((c) => c.querySelector('.name').textContent), ['家里']);
});

test('open, connecting, failed and showList', () => {
  const { w, $, button, calls } = page(two());
  button(1, '打开').click();
  assert.deepStrictEqual(calls, [['open', 'b']]);
  w.connecting('公司');
  assert.match($('status').textContent, /正在连接 公司/);
  w.failed('服务器出错了（502）');
  assert.strictEqual($('status').textContent, '服务器出错了（502）');
  w.showList();
  assert.strictEqual($('status').textContent, '');
});

test('back closes the page\'s own forms first', () => {
  const { w, $, button } = page(two());
  assert.strictEqual(w.back(), false);
  button(0, '改名').click();
  assert.strictEqual(w.back(), true);
  assert.ok($('rename').hidden);
  $('adding').click();
  assert.strictEqual(w.back(), true);
  assert.ok($('add').hidden);
  assert.strictEqual(page().w.back(), false, 'the only form, with no servers, stays');
});
